#!/usr/bin/perl
# Stand-in for the survey engine that the project server sends with the study; its code is in
# CapiStub.pm of the bundled Perl library stand-in (stubs/perl/perl5).
use strict;
use warnings;
use CapiStub;

CapiStub::survey_main();
