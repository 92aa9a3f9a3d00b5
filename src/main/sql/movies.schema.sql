-- Schema and fixed rows of the bundled database src/main/assets/movies.sqlite, which
-- MovieDatabase.openDatabase copies to <storage>/.Database/Database/movies.sqlite on first use
-- (and whenever the file is missing, broken, or lacks disc_items, disc_items.media_type or
-- serie_items). Tables and columns are the ones the SQL in MovieDatabase and FilterManager uses.
--
-- Rebuild the asset after editing this file (from the project root):
--   rm -f src/main/assets/movies.sqlite && python3 -c "import sqlite3; db = sqlite3.connect('src/main/assets/movies.sqlite'); db.executescript(open('src/main/sql/movies.schema.sql').read()); db.commit(); db.execute('VACUUM'); db.close()"
--
-- Conventions read from the code:
-- * Every item and lookup row is addressed by its ROWID (no explicit key column): children point
--   at disc_items/movie_items/serie_items/episode_items ROWIDs, items at lookup ROWIDs.
-- * Change markers (data_changed, covers_changed, *_data_changed*, _last_episode_*) are TEXT:
--   they are compared with the server's values as plain strings.
-- * Dates read with getLong (release_date, _added_date, _lent_due, _purchase_date, ...) are
--   INTEGER milliseconds; flags are INTEGER 0/1; prices REAL; barcodes and ids TEXT.
-- * Columns a local row is inserted without, and which queries compare (_checked, is_box_set,
--   _only_on_disc_item, ...), default to 0.
-- The upgrade SQL for older files is in src/main/res/values/db_upgrade.xml.

PRAGMA user_version = 6;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- ***** Lookup tables (fixed rows; localized_name is filled by MovieDatabase.localizeNames) *****

-- MovieDatabase.Country names (UNDEFINED and ANY excluded).
CREATE TABLE countries (
    name TEXT,
    localized_name TEXT
);

-- Genre names as the service sends them; the string resource of each is the name without
-- " ,-./" (getGenres, localizeNames).
CREATE TABLE genres (
    name TEXT,
    localized_name TEXT
);

-- FilterManager.FilterMediaType / MovieDatabase.MediaType labels; disc_items.media_type holds the name.
CREATE TABLE media_types (
    name TEXT,
    localized_name TEXT
);

-- MovieDatabase.MovieGroup labels in id order: ROWID = MovieGroup.id + 1 (countItemsByGroup,
-- FilterManager.appendGroupClause).
CREATE TABLE groups (
    name_internal TEXT,
    localized_name TEXT
);

-- MovieDatabase.DiscType labels: ROWID 1 DVD, 2 HD DVD, 3 Blu-ray, 4 4K Ultra HD (toDiscType,
-- parseItemType; ids 10 and 11 are the series and movie rows of the collection query).
CREATE TABLE disc_item_types (
    name TEXT
);

-- MovieDatabase.DigitalCopyType labels (getDigitalCopies maps name_internal back to the enum).
CREATE TABLE digital_copies (
    name TEXT,
    name_internal TEXT
);

-- Used by the region code and HDR filters only.
CREATE TABLE region_codes (
    name_internal TEXT
);

CREATE TABLE high_dynamic_ranges (
    name_internal TEXT
);

-- ***** Items *****

CREATE TABLE disc_items (
    id_on_server TEXT,
    _collection_num INTEGER,
    title TEXT,
    original_title TEXT,
    sort_title TEXT,
    country_id INTEGER,
    disc_item_type_id INTEGER,
    _group_id INTEGER,
    barcode TEXT,
    running_time INTEGER,
    production_year INTEGER,
    description TEXT,
    release_date INTEGER,
    parental_rating INTEGER,
    parental_description TEXT,
    aspect_ratio TEXT,
    video_standard TEXT,
    imdb_id TEXT,
    extra_features TEXT,
    rating REAL,
    _lent_to TEXT,
    _lent_due INTEGER,
    data_changed TEXT,
    covers_changed TEXT,
    data_locked INTEGER DEFAULT 0,
    covers_locked INTEGER DEFAULT 0,
    _online INTEGER,
    _added_date INTEGER,
    _personal INTEGER,
    _title TEXT,
    _sort_title TEXT,
    _rating INTEGER,
    _location TEXT,
    _purchase_date INTEGER,
    _purchase_price REAL,
    _purchase_curr TEXT,
    _purchase_place TEXT,
    _value_date INTEGER,
    _value_price REAL,
    _value_curr TEXT,
    _condition TEXT,
    _notes TEXT,
    _tags TEXT,
    _exclude_online_collection INTEGER,
    _exclude_mobile_software INTEGER,
    _invisible_to_friends INTEGER,
    _dune_paths TEXT,
    _xbmc_paths TEXT,
    _data_changed TEXT,
    edition TEXT,
    is3D INTEGER DEFAULT 0,
    media_type TEXT,
    is_local INTEGER DEFAULT 0,
    local_id INTEGER DEFAULT 0,
    work_as_tvseries INTEGER DEFAULT 0,
    serie_item_id_on_server TEXT,
    movie_item_id_on_server TEXT,
    parent_id_on_server TEXT,
    is_box_set INTEGER DEFAULT 0,
    is_box_set_on_server INTEGER DEFAULT 0,
    is_box_set_parent_in_collection INTEGER DEFAULT 0,
    mastered_in_4K INTEGER DEFAULT 0,
    cover_type TEXT,
    slip_cover INTEGER DEFAULT 0,
    _checked INTEGER DEFAULT 0
);

CREATE TABLE movie_items (
    id_on_server TEXT,
    original_title TEXT,
    running_time INTEGER,
    rating REAL,
    budget INTEGER,
    revenue INTEGER,
    production_year INTEGER,
    status TEXT,
    adult INTEGER,
    data_changed TEXT,
    country_release_date INTEGER,
    country_website TEXT,
    country_country_id INTEGER,
    country_parental_rating INTEGER,
    country_parental_description TEXT,
    country_data_changed TEXT,
    country_data_changed_neutral TEXT,
    neutral_fields TEXT,
    description TEXT,
    title TEXT,
    sort_title TEXT,
    tagline TEXT,
    youtube_trailer_id TEXT,
    language TEXT,
    language_data_changed TEXT,
    language_data_changed_en TEXT,
    en_fields TEXT,
    _collection_num INTEGER,
    _group_id INTEGER,
    _lent_to TEXT,
    _lent_due INTEGER,
    _added_date INTEGER,
    _online INTEGER,
    _title TEXT,
    _sort_title TEXT,
    _rating INTEGER,
    _location TEXT,
    _purchase_date INTEGER,
    _purchase_price REAL,
    _purchase_curr TEXT,
    _purchase_place TEXT,
    _value_date INTEGER,
    _value_price REAL,
    _value_curr TEXT,
    _condition TEXT,
    _notes TEXT,
    _tags TEXT,
    _exclude_online_collection INTEGER,
    _exclude_mobile_software INTEGER,
    _invisible_to_friends INTEGER,
    _dune_paths TEXT,
    _path TEXT,
    _path_type TEXT,
    _type TEXT,
    _local_trailer TEXT,
    _only_on_disc_item INTEGER DEFAULT 0,
    _disc_connected INTEGER,
    _posterHash TEXT,
    _data_changed TEXT,
    _checked INTEGER DEFAULT 0
);

CREATE TABLE serie_items (
    id_on_server TEXT,
    running_time INTEGER,
    disc_running_time INTEGER,
    rating REAL,
    network TEXT,
    first_aired INTEGER,
    status TEXT,
    air_time INTEGER,
    country_id INTEGER,
    data_changed TEXT,
    country_first_aired INTEGER,
    country_air_day INTEGER,
    country_air_time INTEGER,
    country_running_time INTEGER,
    country_parental_rating INTEGER,
    country_status TEXT,
    country_network TEXT,
    country_country_id INTEGER,
    country_data_changed TEXT,
    country_data_changed_neutral TEXT,
    description TEXT,
    title TEXT,
    sort_title TEXT,
    language TEXT,
    language_data_changed TEXT,
    language_data_changed_en TEXT,
    neutral_fields TEXT,
    en_fields TEXT,
    _rating INTEGER,
    _disc_connected INTEGER,
    _online INTEGER,
    _added_date INTEGER,
    _group_id INTEGER,
    _collection_num INTEGER,
    _only_on_disc_item INTEGER DEFAULT 0,
    _last_episode_added TEXT,
    _last_episode_personal_data_changed TEXT,
    _posterHash TEXT,
    _data_changed TEXT,
    _notes TEXT,
    _tags TEXT,
    _title TEXT,
    _sort_title TEXT,
    _exclude_online_collection INTEGER,
    _invisible_to_friends INTEGER,
    _type TEXT,
    _checked INTEGER DEFAULT 0
);

-- country_first_aired is joined against countries.ROWID by the episode query and written with
-- the country's first-aired value by the sync; both are numbers.
CREATE TABLE episode_items (
    serie_item_id INTEGER,
    id_on_server TEXT,
    season_number INTEGER,
    episode_number INTEGER,
    data_changed TEXT,
    first_aired INTEGER,
    first_aired_country TEXT,
    country_first_aired INTEGER,
    country_country_id INTEGER,
    country_data_changed TEXT,
    title TEXT,
    sort_title TEXT,
    description TEXT,
    rating REAL,
    production_code TEXT,
    absolut_number TEXT,
    dvddisc_id TEXT,
    dvdseason TEXT,
    dvdepisode_number TEXT,
    dvdchater TEXT,
    language TEXT,
    language_data_changed TEXT,
    language_data_changed_en TEXT,
    en_fields TEXT,
    data_loaded INTEGER DEFAULT 0,
    cover_loaded INTEGER DEFAULT 0,
    _imageHash TEXT,
    _is_in_collection INTEGER DEFAULT 0,
    _is_in_database INTEGER DEFAULT 0,
    _online INTEGER,
    _rating INTEGER,
    _added_date INTEGER,
    _title_locations TEXT,
    _dune_paths TEXT,
    _data_changed TEXT,
    serie_item_id_on_server TEXT
);

-- ***** Rows belonging to items *****

-- One of the item id columns is set per row.
CREATE TABLE items_genres (
    disc_item_id INTEGER,
    serie_item_id INTEGER,
    movie_item_id INTEGER,
    genre_id INTEGER
);

CREATE TABLE categories (
    disc_item_id INTEGER,
    serie_item_id INTEGER,
    movie_item_id INTEGER,
    name TEXT
);

-- type: MovieDatabase.PersonRole value (2 = director); role: the character played.
CREATE TABLE persons (
    disc_item_id INTEGER,
    movie_item_id INTEGER,
    serie_item_id INTEGER,
    episode_item_id INTEGER,
    name TEXT,
    type INTEGER,
    role TEXT
);

-- External ids of an item, e.g. name 'IMDB', id 'tt0000000'.
CREATE TABLE remotes (
    serie_item_id INTEGER,
    episode_item_id INTEGER,
    movie_item_id INTEGER,
    name TEXT,
    id TEXT
);

CREATE TABLE watched_events (
    disc_item_id INTEGER,
    movie_item_id INTEGER,
    episode_item_id INTEGER,
    date INTEGER,
    name TEXT,
    notes TEXT,
    how TEXT
);

CREATE TABLE audiotracks (
    disc_item_id INTEGER,
    name TEXT,
    type TEXT,
    channels TEXT,
    sort INTEGER
);

CREATE TABLE subtitles (
    disc_item_id INTEGER,
    name TEXT,
    sort INTEGER
);

CREATE TABLE studios (
    disc_item_id INTEGER,
    name TEXT,
    sort INTEGER
);

CREATE TABLE discs (
    disc_item_id INTEGER,
    name TEXT,
    double_sided INTEGER DEFAULT 0,
    bonusdisc INTEGER DEFAULT 0,
    digitalcopy INTEGER DEFAULT 0,
    sort INTEGER
);

-- disc_id: ROWID in discs.
CREATE TABLE disc_item_episodes (
    disc_item_id INTEGER,
    disc_id INTEGER,
    season_number INTEGER,
    episode_number INTEGER
);

CREATE TABLE disc_items_types (
    disc_item_id INTEGER,
    disc_item_type_id INTEGER
);

CREATE TABLE disc_items_digital_copies (
    disc_item_id INTEGER,
    digital_copy_id INTEGER
);

CREATE TABLE disc_items_region_codes (
    disc_item_id INTEGER,
    region_code_id INTEGER
);

CREATE TABLE disc_items_high_dynamic_ranges (
    disc_item_id INTEGER,
    high_dynamic_range_id INTEGER
);

CREATE TABLE production_companies (
    movie_item_id INTEGER,
    name TEXT,
    sort INTEGER
);

CREATE TABLE production_countries (
    movie_item_id INTEGER,
    name TEXT,
    sort INTEGER
);

CREATE TABLE spoken_languages (
    movie_item_id INTEGER,
    name TEXT,
    sort INTEGER
);

-- ***** Indexes for the lookups by server id and by parent row *****

CREATE INDEX disc_items_id_on_server ON disc_items (id_on_server);
CREATE INDEX movie_items_id_on_server ON movie_items (id_on_server);
CREATE INDEX serie_items_id_on_server ON serie_items (id_on_server);
CREATE INDEX episode_items_id_on_server ON episode_items (id_on_server);
CREATE INDEX episode_items_serie_item_id ON episode_items (serie_item_id);
CREATE INDEX items_genres_disc_item_id ON items_genres (disc_item_id);
CREATE INDEX items_genres_movie_item_id ON items_genres (movie_item_id);
CREATE INDEX items_genres_serie_item_id ON items_genres (serie_item_id);
CREATE INDEX persons_disc_item_id ON persons (disc_item_id);
CREATE INDEX persons_movie_item_id ON persons (movie_item_id);
CREATE INDEX persons_serie_item_id ON persons (serie_item_id);
CREATE INDEX persons_episode_item_id ON persons (episode_item_id);
CREATE INDEX categories_disc_item_id ON categories (disc_item_id);
CREATE INDEX categories_movie_item_id ON categories (movie_item_id);
CREATE INDEX watched_events_disc_item_id ON watched_events (disc_item_id);
CREATE INDEX watched_events_movie_item_id ON watched_events (movie_item_id);
CREATE INDEX watched_events_episode_item_id ON watched_events (episode_item_id);

-- ***** Fixed rows *****

INSERT INTO groups (name_internal) VALUES
    ('Owned'), ('Sale'), ('Trade'), ('SaleOrTrade'), ('Digital'), ('PreOwned'),
    ('Seen'), ('Ordered'), ('Wished'), ('Interested'), ('Rented'), ('PreRented');

INSERT INTO disc_item_types (name) VALUES ('DVD'), ('HD DVD'), ('Blu-ray'), ('4K Ultra HD');

INSERT INTO media_types (name) VALUES ('Movie'), ('TV Serie'), ('Music'), ('Documentary'), ('Other');

INSERT INTO digital_copies (name, name_internal) VALUES
    ('Not Included', 'Not Included'),
    ('Digital Copy (Code)', 'Digital Copy (Code)'),
    ('Digital Copy (Disc)', 'Digital Copy (Disc)'),
    ('Digital Copy Plus', 'Digital Copy Plus'),
    ('Digital HD', 'Digital HD'),
    ('Disney Digital Copy', 'Disney Digital Copy'),
    ('Disney e-copy', 'Disney e-copy'),
    ('iTunes Digital Copy', 'iTunes Digital Copy'),
    ('UltraViolet', 'UltraViolet'),
    ('UltraViolet HD', 'UltraViolet HD'),
    ('Other', 'Other');

INSERT INTO countries (name) VALUES
    ('Albania'), ('Andorra'), ('Argentina'), ('Australia'), ('Austria'), ('Bahrain'),
    ('Belarus'), ('Belgium'), ('Bosnia and Herzegovina'), ('Brazil'), ('Bulgaria'), ('Canada'),
    ('China'), ('Croatia'), ('Cyprus'), ('Czech Republic'), ('Denmark'), ('El Salvador'),
    ('Estonia'), ('Faroe Islands'), ('Finland'), ('France'), ('Georgia'), ('Germany'),
    ('Gibraltar'), ('Greece'), ('Greenland'), ('Hong Kong SAR'), ('Hungary'), ('Iceland'),
    ('India'), ('Indonesia'), ('Iran'), ('Iraq'), ('Ireland'), ('Israel'), ('Italy'), ('Japan'),
    ('Jordan'), ('Korea'), ('Korea, North'), ('Kuwait'), ('Latvia'), ('Lebanon'),
    ('Liechtenstein'), ('Lithuania'), ('Luxembourg'), ('Macedonia, F.Y.R.O.'), ('Malta'),
    ('Mexico'), ('Moldova'), ('Monaco'), ('Mongolia'), ('Netherlands'), ('New Zealand'),
    ('Norway'), ('Oman'), ('Poland'), ('Portugal'), ('Qatar'), ('Romania'), ('Russia'),
    ('San Marino'), ('Saudi Arabia'), ('Slovakia'), ('Slovenia'), ('South Africa'), ('Spain'),
    ('Sweden'), ('Switzerland'), ('Syria'), ('Taiwan'), ('Turkey'), ('Ukraine'),
    ('United Arab Emirates'), ('United Kingdom'), ('United States'), ('Vatican City'), ('Yemen');

INSERT INTO genres (name) VALUES
    ('Action'), ('Adventure'), ('Animation'), ('Biography'), ('Comedy'), ('Crime'),
    ('Documentary'), ('Drama'), ('Family'), ('Fantasy'), ('Film-Noir'), ('History'), ('Horror'),
    ('Music'), ('Musical'), ('Mystery'), ('Romance'), ('Sci-Fi'), ('Short'), ('Sport'),
    ('Thriller'), ('War'), ('Western');
