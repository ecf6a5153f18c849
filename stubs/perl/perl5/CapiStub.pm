# Stand-in for the Perl library that the study scripts of the stand-in project server load from
# PERL5LIB (the bundled Perl library folder, files/perl5 on the device). It holds the survey
# engine (ciwweb.pl) and the admin module (admin.pl) of the sample studies under stubs/sample.
package CapiStub;

use strict;
use warnings;
use DBI;
use Digest::SHA qw(sha256);
use File::Basename qw(dirname basename);
use JSON::PP;
use MIME::Base64 qw(encode_base64);

# How many respondent passwords one add_passwords call adds.
my $PASSWORD_PAGE = 2;

# The CGI parameters: the query string, then a POST body of CONTENT_LENGTH bytes.
sub params {
    my $data = $ENV{QUERY_STRING} // '';
    if (($ENV{REQUEST_METHOD} // '') eq 'POST' && $ENV{CONTENT_LENGTH}) {
        read(STDIN, my $body, $ENV{CONTENT_LENGTH});
        $data .= ($data eq '' ? '' : '&') . $body;
    }
    my %params;
    for my $pair (split /&/, $data) {
        my ($key, $value) = map { my $s = $_ // ''; $s =~ tr/+/ /; $s =~ s/%([0-9A-Fa-f]{2})/chr(hex($1))/ge; $s } split /=/, $pair, 2;
        $params{$key} = $value;
    }
    return \%params;
}

# The study folder (the parent of cgi-bin) and the study's name.
sub study_folder {
    my $dir = dirname(dirname($ENV{SCRIPT_FILENAME}));
    return ($dir, basename($dir));
}

sub admin_file {
    my ($dir, $study, $suffix) = @_;
    return "$dir/admin/$study$suffix";
}

sub connect_db {
    my ($dir, $study) = @_;
    return DBI->connect('dbi:SQLite:dbname=' . admin_file($dir, $study, '.sqlite'), '', '',
        { RaiseError => 1, AutoCommit => 1 });
}

# The questionnaire: one question a line, "name|text".
sub questions {
    my ($dir, $study) = @_;
    open(my $fh, '<', admin_file($dir, $study, '_qst.cgi')) or die "No questionnaire: $!";
    my @questions;
    while (my $line = <$fh>) {
        chomp $line;
        next unless $line =~ /^(\w+)\|(.+)$/;
        push @questions, { name => $1, text => $2 };
    }
    close $fh;
    return @questions;
}

sub print_json {
    my ($data) = @_;
    print "Content-Type: application/json\n\n", JSON::PP->new->canonical->encode($data), "\n";
}

sub print_html {
    my ($title, $body) = @_;
    print "Content-Type: text/html\n\n";
    print "<html><head><title>$title</title><link rel=\"stylesheet\" href=\"../style.css\"></head>\n";
    print "<body><h1>$title</h1>\n$body\n</body></html>\n";
}

sub html_escape {
    my ($text) = @_;
    $text =~ s/&/&amp;/g;
    $text =~ s/</&lt;/g;
    $text =~ s/>/&gt;/g;
    $text =~ s/"/&quot;/g;
    return $text;
}

# The survey engine: GET shows the questionnaire as a form, POST records one respondent.
sub survey_main {
    my $params = params();
    my ($dir, $study) = study_folder();
    my $dbh = connect_db($dir, $study);
    my ($closed, $message) = $dbh->selectrow_array("SELECT close_survey, close_survey_msg FROM ${study}_info");
    if ($closed) {
        print_html($study, '<p>' . html_escape($message // 'This survey is closed.') . '</p>');
    } elsif ($ENV{REQUEST_METHOD} eq 'POST') {
        my @names = map { $_->{name} } questions($dir, $study);
        my ($last) = $dbh->selectrow_array("SELECT MAX(sys_RespNum) FROM ${study}_data1");
        my $now = time;
        my $start = $params->{hid_starttime} || $now;
        my $columns = join(', ', 'sys_RespNum', 'sys_RespStatus', 'sys_StartTimeStamp', 'sys_EndTimeStamp', @names);
        my $marks = join(', ', ('?') x (4 + @names));
        $dbh->do("INSERT INTO ${study}_data1 ($columns) VALUES ($marks)", undef,
            ($last // 0) + 1, 5, $start, $now, map { $params->{$_} } @names);
        print_html($study, '<p>Thank you for taking this survey.</p>');
    } else {
        my $form = sprintf('<form method="post" action="ciwweb.pl"><input type="hidden" name="hid_studyname" value="%s">'
            . '<input type="hidden" name="hid_starttime" value="%d">', html_escape($study), time);
        for my $question (questions($dir, $study)) {
            $form .= sprintf('<p><label>%s <input type="text" name="%s"></label></p>',
                html_escape($question->{text}), $question->{name});
        }
        print_html($study, $form . '<p><input type="submit" value="Next"></p></form>');
    }
    $dbh->disconnect;
}

# Credentials: the config file's plain pair before 9.13.0, the access file's salted hash after.
sub credentials_match {
    my ($dir, $study, $username, $password) = @_;
    return 0 unless defined $username && defined $password;
    my $access = admin_file($dir, $study, '_access.cgi');
    if (-e $access) {
        my $users = do $access;
        my $user = $users && $users->{$username} or return 0;
        return encode_base64(sha256($user->{Salt} . $password), '') eq $user->{Password};
    }
    my %config;
    open(my $fh, '<', admin_file($dir, $study, '_config.cgi')) or return 0;
    while (my $line = <$fh>) {
        chomp $line;
        $config{$1} = $2 if $line =~ /^([^:]+):(.*)$/;
    }
    close $fh;
    return defined $config{admin_username} && $config{admin_username} eq $username
        && defined $config{admin_password} && $config{admin_password} eq $password;
}

# Builds the study database, adds a column for each question, and reports where the
# respondent passwords of admin/<study>_passwords.txt still to be added begin.
sub apply_changes {
    my ($dbh, $dir, $study) = @_;
    $dbh->do($_) for (
        "CREATE TABLE IF NOT EXISTS ${study}_data1 (sys_RespNum INTEGER PRIMARY KEY, sys_RespStatus INTEGER, sys_StartTimeStamp INTEGER, sys_EndTimeStamp INTEGER)",
        "CREATE TABLE IF NOT EXISTS ${study}_map (\"table\" INTEGER)",
        "CREATE TABLE IF NOT EXISTS ${study}_info (capi_deviceid TEXT, close_survey INTEGER DEFAULT 0, close_survey_msg TEXT)",
        "CREATE TABLE IF NOT EXISTS ${study}_clists (sys_RespNum INTEGER, list TEXT)",
        "CREATE TABLE IF NOT EXISTS ${study}_history (sys_RespNum INTEGER, event TEXT)",
        "CREATE TABLE IF NOT EXISTS ${study}_design_log (sys_RespNum INTEGER, design TEXT)",
        "CREATE TABLE IF NOT EXISTS ${study}_passwords (password TEXT)");
    $dbh->do("INSERT INTO ${study}_map (\"table\") SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM ${study}_map)");
    $dbh->do("INSERT INTO ${study}_info (close_survey) SELECT 0 WHERE NOT EXISTS (SELECT 1 FROM ${study}_info)");
    my %columns = map { $_->[1] => 1 } @{ $dbh->selectall_arrayref("PRAGMA table_info(${study}_data1)") };
    for my $question (questions($dir, $study)) {
        $dbh->do("ALTER TABLE ${study}_data1 ADD COLUMN $question->{name} TEXT") unless $columns{$question->{name}};
    }
    my ($added) = $dbh->selectrow_array("SELECT COUNT(*) FROM ${study}_passwords");
    my @passwords = respondent_passwords($dir, $study);
    return $added < @passwords ? "$added" : '';
}

sub respondent_passwords {
    my ($dir, $study) = @_;
    open(my $fh, '<', admin_file($dir, $study, '_passwords.txt')) or return ();
    my @passwords = grep { $_ ne '' } map { chomp; $_ } <$fh>;
    close $fh;
    return @passwords;
}

# Adds one page of respondent passwords from the offset and answers the next offset, or "".
sub add_passwords {
    my ($dbh, $dir, $study, $offset) = @_;
    my @passwords = respondent_passwords($dir, $study);
    my $end = $offset + $PASSWORD_PAGE;
    $end = @passwords if $end > @passwords;
    $dbh->do("INSERT INTO ${study}_passwords (password) VALUES (?)", undef, $_) for @passwords[$offset .. $end - 1];
    return $end < @passwords ? "$end" : '';
}

# The admin module: the app's form POST with studyname, username, password and hid_api.
sub admin_main {
    my $params = params();
    my ($dir, $study) = study_folder();
    unless (credentials_match($dir, $study, $params->{username}, $params->{password})) {
        print_json({ result => JSON::PP::false, error => 'The username or password is not valid.' });
        return;
    }
    my $dbh = connect_db($dir, $study);
    my $api = $params->{hid_api} // '';
    if ($api eq 'apply_changes') {
        print_json({ result => JSON::PP::true, finished => JSON::PP::true, password_offset => apply_changes($dbh, $dir, $study) });
    } elsif ($api eq 'add_passwords' && ($params->{password_offset} // '') =~ /^\d+$/) {
        print_json({ result => JSON::PP::true, finished => JSON::PP::true,
            password_offset => add_passwords($dbh, $dir, $study, $params->{password_offset}) });
    } else {
        print_json({ result => JSON::PP::false, error => "Unknown request '$api'." });
    }
    $dbh->disconnect;
}

1;
