#!/usr/bin/perl
# Admin module Ver 9_12_1
# Stand-in for the study's admin module that the project server sends with the study; its code is
# in CapiStub.pm of the bundled Perl library stand-in (stubs/perl/perl5).
use strict;
use warnings;
use CapiStub;

CapiStub::admin_main();
