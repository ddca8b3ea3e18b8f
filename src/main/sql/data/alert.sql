-- alert.jet of the sample event: the alert database read by AlertDbData/AlertTable.
-- alert(id, name, desc, type, url, img, icon, color, start, stop, device, usertype, position),
-- start/stop as "yyyy-MM-dd HH:mm:ss"; alert_version holds the version of the alert data.
CREATE TABLE alert (
    id       TEXT PRIMARY KEY NOT NULL,
    name     TEXT NOT NULL DEFAULT '',
    desc     TEXT NOT NULL DEFAULT '',
    type     TEXT NOT NULL DEFAULT '',
    url      TEXT NOT NULL DEFAULT '',
    img      TEXT NOT NULL DEFAULT '',
    icon     TEXT NOT NULL DEFAULT '',
    color    TEXT NOT NULL DEFAULT '',
    start    TEXT NOT NULL DEFAULT '',
    stop     TEXT NOT NULL DEFAULT '',
    device   TEXT NOT NULL DEFAULT '',
    usertype TEXT NOT NULL DEFAULT '',
    position TEXT NOT NULL DEFAULT '0'
);
CREATE TABLE alert_version (
    version INTEGER NOT NULL
);
INSERT INTO alert_version (version) VALUES (1);
INSERT INTO alert (id, name, desc, type, url, img, icon, color, start, stop, device, usertype, position) VALUES
    ('welcome', 'Welcome to the Sample Event', 'Registration opens at 8:00 in the main lobby.', 'alert', '', '', '', 'E8F0F8',
     '2026-12-14 07:00:00', '2026-12-15 18:00:00', '', '', '1'),
    ('keynote', 'Keynote today', 'The opening keynote starts at 9:00 in Hall A.', 'html', '', '', '', 'FFF4D6',
     '2026-12-14 07:00:00', '2026-12-14 10:00:00', '', '', '2');
