cups|How many cups of coffee do you drink a day?
brew|How do you brew it?
