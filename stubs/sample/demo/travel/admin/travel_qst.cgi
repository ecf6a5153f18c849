country|Which country did you visit last?
nights|How many nights did you stay?
