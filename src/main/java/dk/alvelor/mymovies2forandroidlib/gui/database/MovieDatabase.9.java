package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.text.TextUtils;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.Timer;

public class MovieDatabase {
	private static String storageProblemKey = "problem_storage";
	private final ArrayList<ListenerEntry> listeners = new ArrayList<>();
	private String filter = "";
	private Timer timer = null;

	/**
	 * Sort choices; id is the stored value, titleResId labels the choice, sortOrder is the default
	 * direction and an empty queryKey means the option has no query key.
	 */
	public enum SortOption {
		UNDEFINED(-1, -1, SortDirection.UNDEFINED, ""),
		TITLE(100, R.string.sort_by_title, SortDirection.ASCENDING, "title"),
		COLLECTION_NUM(101, R.string.sort_by_collection_number, SortDirection.DESCENDING, ""),
		RATING(102, R.string.sort_by_rating, SortDirection.DESCENDING, "rating"),
		PRODUCTION_YEAR(103, R.string.sort_by_production_year, SortDirection.DESCENDING, "productionyear"),
		RUNNING_TIME(104, R.string.sort_by_running_time, SortDirection.ASCENDING, "runningtime"),
		PARENTAL_RATING(105, R.string.sort_by_parental_level, SortDirection.ASCENDING, ""),
		RELEASE_DATE(106, R.string.sort_by_release_date, SortDirection.DESCENDING, "releasedate"),
		ADDED_DATE(107, R.string.sort_by_added_date, SortDirection.DESCENDING, "addeddate"),
		WATCHED_DATE(108, R.string.sort_by_watched, SortDirection.ASCENDING, "lastwatched"),
		GENRES(109, R.string.sort_by_genre, SortDirection.ASCENDING, ""),
		CATEGORY(110, R.string.sort_by_category, SortDirection.ASCENDING, ""),
		DIRECTOR(111, R.string.sort_by_director, SortDirection.ASCENDING, ""),
		DISC_TYPE(112, R.string.sort_by_type, SortDirection.ASCENDING, ""),
		GROUPS(113, R.string.sort_by_group, SortDirection.ASCENDING, ""),
		COUNTRY(114, R.string.sort_by_country, SortDirection.ASCENDING, ""),
		MEDIA_TYPES(115, R.string.sort_by_media_type, SortDirection.ASCENDING, ""),
		STUDIOS(116, R.string.sort_by_company, SortDirection.ASCENDING, ""),
		;

		public final int id;
		public final int titleResId;
		public final SortDirection sortOrder;
		public final String queryKey;

		SortOption(final int id, final int titleResId, final SortDirection sortOrder, final String queryKey) {
			this.id = id;
			this.titleResId = titleResId;
			this.sortOrder = sortOrder;
			this.queryKey = queryKey;
		}

		/**
		 * Current ids (100-116, and -1) are matched first. Ids 0-33 are then mapped in pairs, so
		 * id / 2 picks the option in declaration order after UNDEFINED. For example, 4 and 5 both
		 * give RATING, and 32 and 33 give STUDIOS. Any other id gives UNDEFINED.
		 */
		public static SortOption fromId(final int id) {
			for (final SortOption value : values()) {
				if (value.id == id) {
					return value;
				}
			}
			// Reached only when no current id matched, so ranges must not overlap. A new option
			// needs an id outside 0-33 or it will shadow this fallback.
			switch (id) {
				case 0:
				case 1:
					return TITLE;
				case 2:
				case 3:
					return COLLECTION_NUM;
				case 4:
				case 5:
					return RATING;
				case 6:
				case 7:
					return PRODUCTION_YEAR;
				case 8:
				case 9:
					return RUNNING_TIME;
				case 10:
				case 11:
					return PARENTAL_RATING;
				case 12:
				case 13:
					return RELEASE_DATE;
				case 14:
				case 15:
					return ADDED_DATE;
				case 16:
				case 17:
					return WATCHED_DATE;
				case 18:
				case 19:
					return GENRES;
				case 20:
				case 21:
					return CATEGORY;
				case 22:
				case 23:
					return DIRECTOR;
				case 24:
				case 25:
					return DISC_TYPE;
				case 26:
				case 27:
					return GROUPS;
				case 28:
				case 29:
					return COUNTRY;
				case 30:
				case 31:
					return MEDIA_TYPES;
				case 32:
				case 33:
					return STUDIOS;
				default:
					return UNDEFINED;
			}
		}
	}

	/**
	 * Sort direction. Only ASCENDING and DESCENDING have an icon attribute and a keyword.
	 * UNDEFINED carries -1 values and an empty keyword.
	 */
	public enum SortDirection {
		UNDEFINED(-1, -1, -1, ""),
		ASCENDING(0, R.attr.ic_sort_asc_drawable, 0, "asc"),
		DESCENDING(1, R.attr.ic_sort_desc_drawable, 1, "desc"),
		;

		public final int id;
		public final String keyword;
		public final int iconRes;
		public final int directionCode;

		SortDirection(final int id, final int iconRes, final int directionCode, final String keyword) {
			this.id = id;
			this.keyword = keyword;
			this.iconRes = iconRes;
			this.directionCode = directionCode;
		}

		/**
		 * Unknown ids, including any id other than 0 or 1, give UNDEFINED.
		 */
		public static SortDirection fromId(final int id) {
			for (final SortDirection direction : values()) {
				if (direction.id == id) {
					return direction;
				}
			}
			return UNDEFINED;
		}
	}

	/**
	 * id is the group number and -1 means the entry has none. code is a separate index that starts
	 * at 0 with the two DUMMY entries, so for real groups code = id + 2 (e.g. SEEN: id 6, code 8).
	 * label is the stored text.
	 */
	public enum MovieGroup {
		UNDEFINED(-1, -1, "", -1, -1, -1, -1),
		DUMMY_ALL(-1, 0, "", R.string.all_groups, R.drawable.ic_group_all_groups_light, R.drawable.ic_group_all_groups_light_white, R.drawable.ic_group_all_groups),
		/**
		 * This entry has no plain icon, so iconResId is -1 and callers must check it before using
		 * it.
		 */
		DUMMY_OWNED_RENTAL_DIGITAL(-1, 1, "", R.string.owned_rental_and_digital, R.drawable.ic_group_owned_rented_digital_light, R.drawable.ic_group_owned_rented_digital_light_white, -1),
		OWNED_FOR_KEEPS(0, 2, "Owned", R.string.Owned, R.drawable.ic_group_owned_light, R.drawable.ic_group_owned_light_white, R.drawable.ic_group_owned),
		OWNED_FOR_SALE(1, 3, "Sale", R.string.Sale, R.drawable.ic_group_sale_light, R.drawable.ic_group_sale_light_white, R.drawable.ic_group_sale),
		OWNED_FOR_TRADE(2, 4, "Trade", R.string.Trade, R.drawable.ic_group_trade_light, R.drawable.ic_group_trade_light_white, R.drawable.ic_group_trade),
		OWNED_FOR_TRADE_OR_SALE(3, 5, "SaleOrTrade", R.string.SaleOrTrade, R.drawable.ic_group_saleortrade_light, R.drawable.ic_group_saleortrade_light_white, R.drawable.ic_group_saleortrade),
		DIGITAL(4, 6, "Digital", R.string.Digital, R.drawable.ic_group_digital_light, R.drawable.ic_group_digital_light_white, R.drawable.ic_group_digital),
		PREVIOUSLY_OWNED(5, 7, "PreOwned", R.string.PreOwned, R.drawable.ic_group_preowned_light, R.drawable.ic_group_preowned_light_white, R.drawable.ic_group_preowned),
		SEEN(6, 8, "Seen", R.string.Seen, R.drawable.ic_group_seen_light, R.drawable.ic_group_seen_light_white, R.drawable.ic_group_seen),
		ORDERED(7, 9, "Ordered", R.string.Ordered, R.drawable.ic_group_ordered_light, R.drawable.ic_group_ordered_light_white, R.drawable.ic_group_ordered),
		WISHED(8, 10, "Wished", R.string.Wished, R.drawable.ic_group_wished_light, R.drawable.ic_group_wished_light_white, R.drawable.ic_group_wished),
		INTERESTED(9, 11, "Interested", R.string.Interested, R.drawable.ic_group_interested_light, R.drawable.ic_group_interested_light_white, R.drawable.ic_group_interested),
		RENTED(10, 12, "Rented", R.string.Rented, R.drawable.ic_group_rented_light, R.drawable.ic_group_rented_light_white, R.drawable.ic_group_rented),
		PREVIOUSLY_RENTED(11, 13, "PreRented", R.string.PreRented, R.drawable.ic_group_prerented_light, R.drawable.ic_group_prerented_light_white, R.drawable.ic_group_prerented),
		;

		public final int id;
		public final int code;
		public final String label;
		public final int titleResId;
		public final int lightIconResId;
		public final int lightWhiteIconResId;
		public final int iconResId;

		MovieGroup(final int id, final int code, final String label, final int titleResId, final int lightIconResId, final int lightWhiteIconResId, final int iconResId) {
			this.id = id;
			this.code = code;
			this.label = label;
			this.titleResId = titleResId;
			this.lightIconResId = lightIconResId;
			this.lightWhiteIconResId = lightWhiteIconResId;
			this.iconResId = iconResId;
		}

		/**
		 * UNDEFINED, DUMMY_ALL and DUMMY_OWNED_RENTAL_DIGITAL all have id -1. Because UNDEFINED is
		 * declared first, fromId(-1) always returns UNDEFINED and never a DUMMY entry. Use
		 * fromCode to reach those.
		 */
		public static MovieGroup fromId(final int id) {
			for (final MovieGroup group : values()) {
				if (group.id == id) {
					return group;
				}
			}
			return UNDEFINED;
		}

		/**
		 * Codes 0 and 1 give the DUMMY entries. -1 gives UNDEFINED, as does any unknown code.
		 */
		public static MovieGroup fromCode(final int code) {
			for (final MovieGroup group : values()) {
				if (group.code == code) {
					return group;
				}
			}
			return UNDEFINED;
		}

		/**
		 * The three entries with empty labels are tried in order, so "" gives UNDEFINED. A null
		 * label matches nothing, because equals(null) is false, and also gives UNDEFINED.
		 */
		public static MovieGroup fromLabel(final String label) {
			for (final MovieGroup group : values()) {
				if (group.label.equals(label)) {
					return group;
				}
			}
			return UNDEFINED;
		}
	}

	/**
	 * label is the display text for each format. An empty label means UNDEFINED.
	 */
	public enum VideoFormat {
		UNDEFINED(""),
		PAL("PAL"),
		NTSC("NTSC"),
		_480i("408i"),
		_480p("480p"),
		_720i("720i"),
		_720p("720p"),
		_1080i("1080i"),
		_1080p("1080p"),
		_2160i("2160i"),
		_2160p("2160p"),
		;

		private String label = "";

		VideoFormat(final String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	public enum MetadataSource {
		UNDEFINED("", -1),
		BLURAY_DVD_HDDVD_COVER("Cover", R.string.bluray_dvd_or_hddvd_cover),
		IMDB("IMDB", R.string.imdb),
		MANUAL_TEXT_ENTRY("Manual", R.string.manual_text_entry),
		THE_MOVIE_DB("MovieDB", R.string.the_movie_db),
		STUDIO_WEBSITE("Studio", R.string.studio_website),
		WIKIPEDIA("Wikipedia", R.string.wikipedia),
		TRANSLATION_OF_EXISTING_ENGLISH("Translation", R.string.translation_of_existing_english),
		;

		private String label = "";
		private int nameResId = -1;

		MetadataSource(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		public String getLabel() {
			return label;
		}

		public int getNameResId() {
			return nameResId;
		}
	}

	public enum SeriesStatus {
		UNDEFINED("", -1),
		ENDED("Ended", R.string.tv_series_status_ended),
		CONTINUING("Continuing", R.string.tv_series_status_continuing),
		;

		private String label = "";
		private int nameResId = -1;

		SeriesStatus(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		public String getLabel() {
			return label;
		}

		public int getNameResId() {
			return nameResId;
		}

		/**
		 * Unmatched or null labels give UNDEFINED, and "" matches UNDEFINED itself. The same holds
		 * for every fromLabel below.
		 */
		public static SeriesStatus fromLabel(final String label) {
			for (final SeriesStatus value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public enum ProductionStatus {
		UNDEFINED("", -1),
		IN_PRODUCTION("In Production", R.string.in_production),
		CANCELLED("Cancelled", R.string.cancelled),
		PLANNED("Planned", R.string.planned),
		RUMORED("Rumored", R.string.rumored),
		POST_PRODUCTION("Post Production", R.string.post_production),
		RELEASED("Released", R.string.released),
		;

		private String label = "";
		private int nameResId = -1;

		ProductionStatus(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		public String getLabel() {
			return label;
		}

		public int getNameResId() {
			return nameResId;
		}

		public static ProductionStatus fromLabel(final String label) {
			for (final ProductionStatus value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public enum DigitalCopyType {
		UNDEFINED("", -1),
		NOT_INCLUDED("Not Included", R.string.digital_copy_type_not_included),
		DIGITAL_COPY_CODE("Digital Copy (Code)", R.string.digital_copy_type_digital_copy_code),
		DIGITAL_COPY_DISC("Digital Copy (Disc)", R.string.digital_copy_type_digital_copy_disc),
		DIGITAL_COPY_PLUS("Digital Copy Plus", R.string.digital_copy_type_digital_copy_plus),
		DIGITAL_HD("Digital HD", R.string.digital_copy_type_digital_hd),
		DISNEY_DIGITAL_COPY("Disney Digital Copy", R.string.digital_copy_type_disney_digital_copy),
		DISNEY_E_COPY("Disney e-copy", R.string.digital_copy_type_disney_e_copy),
		ITUNES_DIGITAL_COPY("iTunes Digital Copy", R.string.digital_copy_type_itunes_digital_copy),
		ULTRA_VIOLET("UltraViolet", R.string.digital_copy_type_ultra_violet),
		ULTRA_VIOLET_HD("UltraViolet HD", R.string.digital_copy_type_ultra_violet_hd),
		OTHER("Other", R.string.digital_copy_type_other),
		;

		private String label = "";
		private int nameResId = -1;

		DigitalCopyType(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		public int getNameResId() {
			return nameResId;
		}

		public String getLabel() {
			return label;
		}

		public static DigitalCopyType fromLabel(final String label) {
			for (final DigitalCopyType value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}
			return UNDEFINED;
		}

		/**
		 * Maps a stored label to its localized string. Null or empty input is returned as is, so
		 * UNDEFINED's -1 resource id is never passed to getString. An unknown keyword is returned
		 * unchanged rather than failing.
		 */
		public static String localize(final Context context, final String keyword) {
			if (TextUtils.isEmpty(keyword)) {
				return keyword;
			}

			for (final DigitalCopyType value : values()) {
				if (keyword.equals(value.label)) {
					return context.getString(value.nameResId);
				}
			}

			return keyword;
		}
	}

	public enum BackdropAlignment {
		UNDEFINED("", -1),
		FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
		RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
		LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned),
		;

		private String label = "";
		private int resourceId = -1;

		BackdropAlignment(final String label, final int resourceId) {
			this.label = label;
			this.resourceId = resourceId;
		}

		public String getLabel() {
			return label;
		}

		public int getResourceId() {
			return resourceId;
		}

		public static BackdropAlignment fromLabel(final String label) {
			for (final BackdropAlignment value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public enum BackdropContentType {
		UNDEFINED("", -1),
		SCREEN_CAPTURE("ScreenCapture", R.string.backdrop_content_type_screen_capture),
		ARTWORK("ArtWork", R.string.backdrop_content_type_artwork),
		;

		private String label = "";
		private int labelResId = -1;

		BackdropContentType(final String label, final int labelResId) {
			this.label = label;
			this.labelResId = labelResId;
		}

		public String getLabel() {
			return label;
		}

		public int getLabelResId() {
			return labelResId;
		}

		public static BackdropContentType fromLabel(final String label) {
			for (final BackdropContentType value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public enum CoverType {
		UNDEFINED("", -1),
		BOX("Box", R.string.cover_type_Box),
		CLAMSHELL("Clamshell", R.string.cover_type_Clamshell),
		DIGIBOOK("Digibook", R.string.cover_type_Digibook),
		DIGIPACK("Digipack", R.string.cover_type_Digipack),
		DRAWER("Drawer", R.string.cover_type_Drawer),
		ENVELOPE("Envelope", R.string.cover_type_Envelope),
		JEWEL_CASE("Jewel Case", R.string.cover_type_JewelCase),
		KEEP_CASE_HD_LOW("Keep Case (HD, Low)", R.string.cover_type_KeepCaseHDLow),
		KEEP_CASE_HD_SLIM_LOW("Keep Case (HD Slim, Low)", R.string.cover_type_KeepCaseHDSlimLow),
		KEEP_CASE_SDT("Keep Case (Std.)", R.string.cover_type_KeepCaseStd),
		METAL_CASE("Metal Case", R.string.cover_type_MetalCase),
		SLIP_CASE("Slip Case", R.string.cover_type_SlipCase),
		SNAPPER("Snapper", R.string.cover_type_Snapper),
		STEELBOOK("SteelBook", R.string.cover_type_SteelBook),
		THINPAK("THINpak", R.string.cover_type_THINpak),
		OTHER("Other", R.string.cover_type_Other),
		;

		public final String label;
		public final int nameResId;

		CoverType(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		/**
		 * Same rules as DigitalCopyType.localize: null or empty input comes back as is, and
		 * unknown keywords pass through untranslated.
		 */
		public static String localize(final Context context, final String keyword) {
			if (TextUtils.isEmpty(keyword)) {
				return keyword;
			}

			for (final CoverType value : values()) {
				if (keyword.equals(value.label)) {
					return context.getString(value.nameResId);
				}
			}

			return keyword;
		}
	}

	public enum MediaType2 {
		UNDEFINED("", -1),
		MOVIE("Movie", R.string.Movie),
		TV_SERIE("TV Serie", R.string.TVSerie),
		MUSIC("Music", R.string.Music),
		DOCUMENTARY("Documentary", R.string.Documentary),
		OTHER("Other", R.string.Other),
		;

		private String label = "";
		private int nameResId = -1;

		MediaType2(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		public String getLabel() {
			return label;
		}

		public int getNameResId() {
			return nameResId;
		}

		public static MediaType2 fromLabel(final String label) {
			for (final MediaType2 value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}

			return UNDEFINED;
		}
	}

	/**
	 * Plain status values with no stored number. If they are persisted by ordinal, reordering or
	 * inserting entries changes their meaning.
	 */
	public enum UpdateStatus {
		UPDATED,
		DATA_OUTDATED,
		COVERS_OUTDATED,
		DATA_AND_COVERS_OUTDATED,
		LOCKED,
		GLOBAL_OUTDATED,
		COUNTRY_OUTDATED,
		NEUTRAL_COUNTRY_OUTDATED,
		LANGUAGE_OUTDATED,
		ENGLISH_LANGUAGE_OUTDATED,
		GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED,
	}

	/**
	 * value is the text used for each image kind. FRONT_COVER and POSTER share "front", so the
	 * value alone cannot tell them apart.
	 */
	public enum ImageType {
		UNDEFINED(""),
		FRONT_COVER("front"),
		BACK_COVER("back"),
		POSTER("front"),
		BACKDROP("backdrop");

		public final String value;

		ImageType(final String value) {
			this.value = value;
		}
	}

	/**
	 * The values do not follow declaration order: BIG_THUMB is "3", while MEDIUM and FULL_SIZE are
	 * "1" and "2". Match by the value, not by the ordinal.
	 */
	public enum ImageSize {
		UNDEFINED(""),
		THUMB("0"),
		BIG_THUMB("3"),
		MEDIUM("1"),
		FULL_SIZE("2");

		public final String value;

		ImageSize(final String value) {
			this.value = value;
		}
	}

	/**
	 * id is the numeric form and key is the string form. Both fromId and fromKey fall back to
	 * THUMBNAIL, never null.
	 */
	public enum CoverSize {
		THUMBNAIL(0, "CoverSizeThumbnail"),
		MEDIUM(1, "CoverSizeMedium"),
		FULL_SIZE(2, "CoverSizeFullsize");

		private int id;
		private String key;

		CoverSize(final int id, final String key) {
			this.id = id;
			this.key = key;
		}

		/**
		 * Largest size first, the reverse of declaration order. A new size must be added here by
		 * hand.
		 */
		public static CoverSize[] reversedValues() {
			return new CoverSize[]{
					FULL_SIZE,
					MEDIUM,
					THUMBNAIL
			};
		}

		/**
		 * Keys are returned in declaration order (thumbnail, medium, full size). Empty keys would
		 * be skipped.
		 */
		public static ArrayList<String> getKeys() {
			final ArrayList<String> array = new ArrayList<>();
			for (final CoverSize coverSize : CoverSize.values()) {
				if (!TextUtils.isEmpty(coverSize.getKey())) {
					array.add(coverSize.getKey());
				}
			}

			return array;
		}

		public String getKey() {
			return key;
		}

		public int getId() {
			return id;
		}

		public static CoverSize fromId(final int id) {
			for (final CoverSize value : CoverSize.values()) {
				if (value.getId() == id) {
					return value;
				}
			}

			return CoverSize.THUMBNAIL;
		}

		/**
		 * Null, empty or unknown keys all give THUMBNAIL.
		 */
		public static CoverSize fromKey(final String key) {
			if (TextUtils.isEmpty(key)) {
				return CoverSize.THUMBNAIL;
			}
			for (final CoverSize value : CoverSize.values()) {
				if (!TextUtils.isEmpty(value.getKey()) && value.getKey().equals(key)) {
					return value;
				}
			}

			return CoverSize.THUMBNAIL;
		}
	}

	/**
	 * value is the numeric form. fromValue returns ANY for unknown values, so 0 and any unknown
	 * number are indistinguishable after lookup.
	 */
	public enum ItemType {
		ANY(0),
		DISK_TITLES(1),
		TV_SERIES(2),
		MOVIE_TITLE(3),
		;

		private int value;

		ItemType(final int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static ItemType fromValue(final int value) {
			for (final ItemType itemType : ItemType.values()) {
				if (itemType.getValue() == value) {
					return itemType;
				}
			}

			return ANY;
		}
	}

	/**
	 * value is the numeric form. As with ItemType, unknown values map to ANY (0).
	 */
	public enum PersonRole {
		ANY(0),
		ACTOR(1),
		DIRECTOR(2),
		SCREEN_WRITER(3),
		PRODUCER(4),
		CREW(5),
		EDITOR(6),
		MUSIC(7),
		SOUND(8),
		ART(9);

		private int value;

		PersonRole(final int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static PersonRole fromValue(final int value) {
			for (final PersonRole personRole : PersonRole.values()) {
				if (personRole.getValue() == value) {
					return personRole;
				}
			}

			return ANY;
		}
	}
}
