-- The groupware's per-user settings that myDataGroupware reads and writes.
CREATE TABLE IF NOT EXISTS usr_settings (
    username text,
    mailoption1 text,
    mailoption2 text,
    mailoption3 text,
    area1 text,
    area2 text,
    area3 text,
    area4 text,
    area5 text,
    area6 text,
    area_pos text
);
