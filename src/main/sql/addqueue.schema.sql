-- Schema of the bundled database src/main/assets/addqueue.sqlite, which AddToQueueManager copies
-- to <storage>/.Database/Database/addqueue.sqlite when that file is missing or its db.version is
-- below 2. Tables and columns are the ones AddToQueueManager's SQL uses; all values are bound as
-- strings and read back with getString (item_type, is_box_set and
-- do_social_sharing_after_added with getInt).
--
-- Rebuild the asset after editing this file (from the project root):
--   rm -f src/main/assets/addqueue.sqlite && python3 -c "import sqlite3; db = sqlite3.connect('src/main/assets/addqueue.sqlite'); db.executescript(open('src/main/sql/addqueue.schema.sql').read()); db.commit(); db.execute('VACUUM'); db.close()"

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- Schema version read by AddToQueueManager.readSchemaVersion.
CREATE TABLE db (
    version INTEGER
);
INSERT INTO db (version) VALUES (2);

-- Queue order is the ROWID order. item_type: MovieDatabase.ItemKind ordinal.
CREATE TABLE items_to_add (
    id_on_server TEXT,
    item_type INTEGER,
    imdb_id TEXT,
    country_inner_name TEXT,
    language_code TEXT,
    movie_type TEXT,
    serie_id TEXT,
    do_social_sharing_after_added INTEGER DEFAULT 0
);

-- Personal data sent with the add command; one row per queued item.
CREATE TABLE item_personal_data (
    parent_id_on_server TEXT,
    item_group TEXT,
    collection_number TEXT,
    rating TEXT,
    location TEXT,
    notes TEXT,
    invisible_to_friends TEXT,
    exclude_online TEXT,
    purchased_date TEXT,
    purchase_price TEXT,
    purchase_currency TEXT,
    purchase_place TEXT,
    value_per_date TEXT,
    value_per_amount TEXT,
    value_per_currency TEXT,
    condition TEXT
);

-- What the queue screen shows for a queued item; one row per queued item.
CREATE TABLE item_display_data (
    parent_id_on_server TEXT,
    original_title TEXT,
    title TEXT,
    year TEXT,
    localized_country TEXT,
    disc_type TEXT,
    thumb_image_url TEXT,
    big_thumb_image_url TEXT,
    is_box_set INTEGER DEFAULT 0
);

-- Box set children to check when adding; any number of rows per queued item.
CREATE TABLE item_children (
    parent_id_on_server TEXT,
    thumbnail TEXT,
    big_thumbnail_width TEXT,
    sort_title TEXT,
    parental_rating TEXT,
    imdb TEXT,
    year TEXT,
    complete_percentage TEXT,
    edition TEXT,
    title TEXT,
    country TEXT,
    id TEXT,
    big_thumbnail_height TEXT,
    thumbnail_height TEXT,
    thumbnail_width TEXT,
    big_thumbnail TEXT,
    type TEXT
);

CREATE INDEX items_to_add_id_on_server ON items_to_add (id_on_server);
CREATE INDEX item_personal_data_parent ON item_personal_data (parent_id_on_server);
CREATE INDEX item_display_data_parent ON item_display_data (parent_id_on_server);
CREATE INDEX item_children_parent ON item_children (parent_id_on_server);
