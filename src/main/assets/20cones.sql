CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE figures_types (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE figures (id INTEGER PRIMARY KEY, name TEXT, level INTEGER, type INTEGER, period INTEGER, symmetric INTEGER, new INT DEFAULT '0');
CREATE TABLE user_data (fig_id INTEGER PRIMARY KEY, left_skill INTEGER DEFAULT '0', right_skill INTEGER DEFAULT '0', favourite BOOLEAN DEFAULT '0', hidden BOOLEAN DEFAULT '0', isnew BOOLEAN DEFAULT '0');
CREATE TABLE user_lists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);
CREATE TABLE user_lists_data (id INTEGER PRIMARY KEY AUTOINCREMENT, user_list_id INTEGER, fig_id INTEGER, pos INTEGER);
CREATE TABLE videos (id INTEGER PRIMARY KEY, my_rate integer default '0', favourite BOOLEAN DEFAULT '0', pos INTEGER);
CREATE INDEX video_pos ON videos(pos);
