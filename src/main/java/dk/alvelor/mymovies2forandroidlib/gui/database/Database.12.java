package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Database {
    /**
     * Registered ListenerEntry objects are kept in insertion order.
     */
    private final ArrayList<ListenerEntry> listeners = new ArrayList<>();

    /**
     * Each country carries three values: the stored English name, used by fromName; a string
     * resource for display; and a flag drawable. UNDEFINED and ANY both have an empty name and are
     * left out of the sorted list.
     */
    public enum Country {
        UNDEFINED("", R.string.empty_string, R.drawable.other),
        ANY("", R.string.any, R.drawable.other),
        ALBANIA("Albania", R.string.Albania, R.drawable.albania),
        ANDORRA("Andorra", R.string.Andorra, R.drawable.andorra),
        ARGENTINA("Argentina", R.string.Argentina, R.drawable.argentina),
        AUSTRALIA("Australia", R.string.Australia, R.drawable.australia),
        AUSTRIA("Austria", R.string.Austria, R.drawable.austria),
        BAHRAIN("Bahrain", R.string.Bahrain, R.drawable.bahrain),
        BELARUS("Belarus", R.string.Belarus, R.drawable.belarus),
        BELGIUM("Belgium", R.string.Belgium, R.drawable.belgium),
        BOSNIA_AND_HERZEGOVINA("Bosnia and Herzegovina", R.string.BosniaandHerzegovina, R.drawable.bosniaandherzegovina),
        BRAZIL("Brazil", R.string.Brazil, R.drawable.brazil),
        BULGARIA("Bulgaria", R.string.Bulgaria, R.drawable.bulgaria),
        CANADA("Canada", R.string.Canada, R.drawable.canada),
        CHINA("China", R.string.China, R.drawable.china),
        CROATIA("Croatia", R.string.Croatia, R.drawable.croatia),
        CYPRUS("Cyprus", R.string.Cyprus, R.drawable.cyprus),
        CZECH_REPUBLIC("Czech Republic", R.string.CzechRepublic, R.drawable.czechrepublic),
        DENMARK("Denmark", R.string.Denmark, R.drawable.denmark),
        EL_SALVADOR("El Salvador", R.string.ElSalvador, R.drawable.elsalvador),
        ESTONIA("Estonia", R.string.Estonia, R.drawable.estonia),
        FAROE_ISLANDS("Faroe Islands", R.string.FaroeIslands, R.drawable.faroeislands),
        FINLAND("Finland", R.string.Finland, R.drawable.finland),
        FRANCE("France", R.string.France, R.drawable.france),
        GEORGIA("Georgia", R.string.Georgia, R.drawable.georgia),
        GERMANY("Germany", R.string.Germany, R.drawable.germany),
        GIBRALTAR("Gibraltar", R.string.Gibraltar, R.drawable.gibraltar),
        GREECE("Greece", R.string.Greece, R.drawable.greece),
        GREENLAND("Greenland", R.string.Greenland, R.drawable.greenland),
        HONG_KONG_SAR("Hong Kong SAR", R.string.HongKongSAR, R.drawable.hongkongsar),
        HUNGARY("Hungary", R.string.Hungary, R.drawable.hungary),
        ICELAND("Iceland", R.string.Iceland, R.drawable.iceland),
        INDIA("India", R.string.India, R.drawable.india),
        INDONESIA("Indonesia", R.string.Indonesia, R.drawable.indonesia),
        IRAN("Iran", R.string.Iran, R.drawable.iran),
        IRAQ("Iraq", R.string.Iraq, R.drawable.iraq),
        IRELAND("Ireland", R.string.Ireland, R.drawable.ireland),
        ISRAEL("Israel", R.string.Israel, R.drawable.israel),
        ITALY("Italy", R.string.Italy, R.drawable.italy),
        JAPAN("Japan", R.string.Japan, R.drawable.japan),
        JORDAN("Jordan", R.string.Jordan, R.drawable.jordan),
        KOREA("Korea", R.string.Korea, R.drawable.korea),
        KOREA_NORTH("Korea, North", R.string.KoreaNorth, R.drawable.koreanorth),
        KUWAIT("Kuwait", R.string.Kuwait, R.drawable.kuwait),
        LATVIA("Latvia", R.string.Latvia, R.drawable.latvia),
        LEBANON("Lebanon", R.string.Lebanon, R.drawable.lebanon),
        LIECHTENSTEIN("Liechtenstein", R.string.Liechtenstein, R.drawable.liechtenstein),
        LITHUANIA("Lithuania", R.string.Lithuania, R.drawable.lithuania),
        LUXEMBOURG("Luxembourg", R.string.Luxembourg, R.drawable.luxembourg),
        MACEDONIA_F_Y_R_O("Macedonia, F.Y.R.O.", R.string.MacedoniaFYRO, R.drawable.macedoniafyro),
        MALTA("Malta", R.string.Malta, R.drawable.malta),
        MEXICO("Mexico", R.string.Mexico, R.drawable.mexico),
        MOLDOVA("Moldova", R.string.Moldova, R.drawable.moldova),
        MONACO("Monaco", R.string.Monaco, R.drawable.monaco),
        MONGOLIA("Mongolia", R.string.Mongolia, R.drawable.mongolia),
        NETHERLANDS("Netherlands", R.string.Netherlands, R.drawable.netherlands),
        NEW_ZEALAND("New Zealand", R.string.NewZealand, R.drawable.newzealand),
        NORWAY("Norway", R.string.Norway, R.drawable.norway),
        OMAN("Oman", R.string.Oman, R.drawable.oman),
        POLAND("Poland", R.string.Poland, R.drawable.poland),
        PORTUGAL("Portugal", R.string.Portugal, R.drawable.portugal),
        QATAR("Qatar", R.string.Qatar, R.drawable.qatar),
        ROMANIA("Romania", R.string.Romania, R.drawable.romania),
        RUSSIA("Russia", R.string.Russia, R.drawable.russia),
        SAN_MARINO("San Marino", R.string.SanMarino, R.drawable.sanmarino),
        SAUDI_ARABIA("Saudi Arabia", R.string.SaudiArabia, R.drawable.saudiarabia),
        SLOVAKIA("Slovakia", R.string.Slovakia, R.drawable.slovakia),
        SLOVENIA("Slovenia", R.string.Slovenia, R.drawable.slovenia),
        SOUTH_AFRICA("South Africa", R.string.SouthAfrica, R.drawable.southafrica),
        SPAIN("Spain", R.string.Spain, R.drawable.spain),
        SWEDEN("Sweden", R.string.Sweden, R.drawable.sweden),
        SWITZERLAND("Switzerland", R.string.Switzerland, R.drawable.switzerland),
        SYRIA("Syria", R.string.Syria, R.drawable.syria),
        TAIWAN("Taiwan", R.string.Taiwan, R.drawable.taiwan),
        TURKEY("Turkey", R.string.Turkey, R.drawable.turkey),
        UKRAINE("Ukraine", R.string.Ukraine, R.drawable.ukraine),
        UNITED_ARAB_EMIRATES("United Arab Emirates", R.string.UnitedArabEmirates, R.drawable.unitedarabemirates),
        UNITED_KINGDOM("United Kingdom", R.string.UnitedKingdom, R.drawable.unitedkingdom),
        UNITED_STATES("United States", R.string.UnitedStates, R.drawable.unitedstates),
        VATICAN_CITY("Vatican City", R.string.VaticanCity, R.drawable.vaticancity),
        YEMEN("Yemen", R.string.Yemen, R.drawable.yemen);

        public final int nameResId;
        public final int flagResId;
        public final String name;

        Country(final String _name, final int _nameResId, final int _flagResId) {
            nameResId = _nameResId;
            flagResId = _flagResId;
            name = _name;
        }

        /**
         * Compares ignoring case and skips UNDEFINED. Otherwise the empty input "" would match
         * UNDEFINED only by position, while ANY (whose name is also "") comes next. As a result,
         * "" returns ANY, and anything unknown returns UNDEFINED. A null argument never matches,
         * since equalsIgnoreCase is false for null, so null also gives UNDEFINED.
         */
        public static Country fromName(final String _name) {
            for (Country country : Country.values()) {
                if (country != Country.UNDEFINED && country.name.equalsIgnoreCase(_name)) {
                    return country;
                }
            }
            return Country.UNDEFINED;
        }

        /**
         * Returns every country except UNDEFINED and ANY, ordered by the localized name from the
         * given Context. It keys a TreeMap on that name, so two countries that translate to the
         * same string would leave only the later one in the list. The order is plain String
         * comparison, not locale-aware collation.
         */
        public static ArrayList<Country> getSortedCountries(final Context context) {
            final ArrayList<Country> sortedCountries = new ArrayList<>();
            final SortedMap<String, Country> sortedMap = new TreeMap<>();
            for (Country country : Country.values()) {
                if (country == Country.UNDEFINED || country == Country.ANY) {
                    // do nothing
                }
                else {
                    final String name = context.getString(country.nameResId);
                    sortedMap.put(name, country);
                }
            }
            for (final Map.Entry<String, Country> entry : sortedMap.entrySet()) {
                sortedCountries.add(entry.getValue());
            }
            return sortedCountries;
        }
    }

    /**
     * Each language carries a stored lower-case name, a short code, a display resource and a flag
     * drawable. Entries in the "Others" group use the generic flag. UNDEFINED has an empty name
     * and code, so lookups of "" resolve to it.
     */
    public enum Language {
        UNDEFINED("", "", R.string.empty_string, R.drawable.other),
        NEUTRAL("neutral", "neu", R.string.Neutral, R.drawable.other),
        ARABIC("arabic", "ar", R.string.Arabic, R.drawable.arabic),
        BULGARIAN("bulgarian", "bg", R.string.Bulgarian, R.drawable.bulgarian),
        MANDARIN("mandarin", "zh", R.string.Mandarin, R.drawable.mandarin),
        CZECH("czech", "cs", R.string.Czech, R.drawable.czech),
        CROATIAN("croatian", "hr", R.string.Croatian, R.drawable.croatian),
        DANISH("danish", "da", R.string.Danish, R.drawable.danish),
        DUTCH("dutch", "nl", R.string.Dutch, R.drawable.dutch),
        ENGLISH("english", "en", R.string.English, R.drawable.english),
        ESTONIAN("estonian", "et", R.string.Estonian, R.drawable.other),
        FAROESE("faroese", "fo", R.string.Faroese, R.drawable.other),
        FINNISH("finnish", "fi", R.string.Finnish, R.drawable.finnish),
        FRENCH("french", "fr", R.string.French, R.drawable.french),
        GERMAN("german", "de", R.string.German, R.drawable.german),
        GREEK("greek", "el", R.string.Greek, R.drawable.greek),
        /**
         * HEBREW_HE and HEBREW_IW share a name and a string resource, so showCode is set on both.
         * That way getDisplayName can tell them apart and getSortedLanguages does not collapse
         * them into one key.
         */
        HEBREW_HE("hebrew", "he", R.string.Hebrew, R.drawable.hebrew, true),
        HEBREW_IW("hebrew", "iw", R.string.Hebrew, R.drawable.hebrew, true),
        HINDI("hindi", "hi", R.string.Hindi, R.drawable.hindi),
        HUNGARIAN("hungarian", "hu", R.string.Hungarian, R.drawable.hungarian),
        ICELANDIC("icelandic", "is", R.string.Icelandic, R.drawable.icelandic),
        /**
         * Same pairing as the Hebrew entries: one shared name with two codes, so both entries set
         * showCode to keep their display names distinct.
         */
        INDONESIAN_ID("indonesian", "id", R.string.Indonesian, R.drawable.other, true),
        INDONESIAN_IN("indonesian", "in", R.string.Indonesian, R.drawable.other, true),
        ITALIAN("italian", "it", R.string.Italian, R.drawable.italian),
        JAPANESE("japanese", "ja", R.string.Japanese, R.drawable.japanese),
        KOREAN("korean", "ko", R.string.Korean, R.drawable.korean),
        LITHUANIAN("lithuanian", "lt", R.string.Lithuanian, R.drawable.other),
        NORWEGIAN("norwegian", "no", R.string.Norwegian, R.drawable.norwegian),
        POLISH("polish", "pl", R.string.Polish, R.drawable.polish),
        PORTUGUESE("portuguese", "pt", R.string.Portuguese, R.drawable.portuguese),
        ROMANIAN("romanian", "ro", R.string.Romanian, R.drawable.romanian),
        RUSSIAN("russian", "ru", R.string.Russian, R.drawable.russian),
        SERBIAN("serbian", "sr", R.string.Serbian, R.drawable.other),
        SLOVAKIAN("slovakian", "sk", R.string.Slovakian, R.drawable.other),
        SLOVENE("slovene", "sl", R.string.Slovene, R.drawable.slovene),
        SPANISH("spanish", "es", R.string.Spanish, R.drawable.spanish),
        SWEDISH("swedish", "sv", R.string.Swedish, R.drawable.swedish),
        TAGALOG("tagalog", "tl", R.string.Tagalog, R.drawable.tagalog),
        THAI("thai", "th", R.string.Thai, R.drawable.thai),
        TURKISH("turkish", "tr", R.string.Turkish, R.drawable.turkish),

        // Others
        MALAY("malay", "ms", R.string.Malay, R.drawable.other),
        LATVIAN("latvian", "lv", R.string.Latvian, R.drawable.other),
        UKRAINIAN("ukrainian", "uk", R.string.Ukrainian, R.drawable.other),
        TAMIL("tamil", "ta", R.string.Tamil, R.drawable.other),
        CATALAN("catalan", "ca", R.string.Catalan, R.drawable.other),
        TELUGU("telugu", "te", R.string.Telugu, R.drawable.other),
        MALAYALAM("malayalam", "ml", R.string.Malayalam, R.drawable.other),
        KANNADA("kannada", "kn", R.string.Kannada, R.drawable.other),
        BENGALI("bengali", "bn", R.string.Bengali, R.drawable.other),
        SERBOCROATIAN("serbocroatian", "sh", R.string.SerboCroatian, R.drawable.other),
        GUJARATI("gujarati", "gu", R.string.Gujarati, R.drawable.other),
        ESPERANTO("esperanto", "eo", R.string.Esperanto, R.drawable.other),
        VIETNAMESE("vietnamese", "vi", R.string.Vietnamese, R.drawable.other),
        KAZAKH("kazakh", "kk", R.string.Kazakh, R.drawable.other),
        MACEDONIAN("macedonian", "mk", R.string.Macedonian, R.drawable.other),
        ZULU("zulu", "zu", R.string.Zulu, R.drawable.other),
        TWI("twi", "tw", R.string.Twi, R.drawable.other),
        VOLAPUK("volapuk", "vo", R.string.Volapuk, R.drawable.other),
        ALBANIAN("albanian", "sq", R.string.Albanian, R.drawable.other),
        KHMER("khmer", "km", R.string.Khmer, R.drawable.other),
        BASQUE("basque", "eu", R.string.Basque, R.drawable.other),
        FARSI("farsi", "fa", R.string.Farsi, R.drawable.farsi),
        ;

        public final int nameResId;
        public final int flagResId;
        public final String name;
        public final String code;
        public final boolean showCode;

        Language(final String _name, final String _code, final int _nameResId, final int _flagResId) {
            this(_name, _code, _nameResId, _flagResId, false);
        }

        /**
         * Matches by name after lower-casing the input, so the match ignores case only because
         * every stored name is lower case. A null argument throws a NullPointerException rather
         * than returning UNDEFINED. The empty input "" matches UNDEFINED, which comes first in
         * declaration order. For names shared by two constants, such as "hebrew" or "indonesian",
         * the earlier one always wins: HEBREW_HE and INDONESIAN_ID.
         */
        public static Language fromName(final String _name) {
            for (Language language : Language.values()) {
                if (language.name.equals(_name.toLowerCase())) {
                    return language;
                }
            }
            return Language.UNDEFINED;
        }

        /**
         * Lower-cases the input before comparing, so "EN" and "en" both give ENGLISH. Both "he"
         * and "iw" resolve to Hebrew, and both "id" and "in" to Indonesian, each to its own
         * constant. A null code throws; an unknown code gives UNDEFINED.
         */
        public static Language fromCode(final String _code) {
            for (Language language : Language.values()) {
                if (language.code.equals(_code.toLowerCase())) {
                    return language;
                }
            }
            return Language.UNDEFINED;
        }

        Language(final String _name, final String _code, final int _nameResId, final int _flagResId, final boolean _showCode) {
            nameResId = _nameResId;
            flagResId = _flagResId;
            name = _name;
            code = _code;
            showCode = _showCode;
        }

        /**
         * Returns every language except UNDEFINED and NEUTRAL, ordered by the localized display
         * name. The map is keyed on that name, so two constants whose display names are equal keep
         * only the later one. This is why the paired Hebrew and Indonesian entries carry showCode:
         * "Hebrew (he)" and "Hebrew (iw)" stay separate keys. The ordering is TreeMap's natural
         * String order, which compares by character code, not by locale collation, so accented or
         * lower-case first letters can sort after "Z".
         */
        public static ArrayList<Language> getSortedLanguages(final Context context) {
            final ArrayList<Language> sortedLanguages = new ArrayList<>();
            final SortedMap<String, Language> sortedMap = new TreeMap<>();
            for (Language language : Language.values()) {
                if (language == Language.UNDEFINED || language == Language.NEUTRAL) {
                    // do nothing
                }
                else {
                    final String name = getDisplayName(context, language);
                    sortedMap.put(name, language);
                }
            }
            for (final Map.Entry<String, Language> entry : sortedMap.entrySet()) {
                sortedLanguages.add(entry.getValue());
            }
            return sortedLanguages;
        }

        /**
         * Appends the code only for entries with showCode set. For example, with an English name
         * resource, HEBREW_IW gives "Hebrew (iw)" while ENGLISH gives just "English".
         */
        public static String getDisplayName(final Context context, final Language language) {
            if (language.showCode) {
                return context.getString(language.nameResId) + " (" + language.code + ")";
            }
            else {
                return context.getString(language.nameResId);
            }
        }
    }

    public enum AudioType {
        UNDEFINED("", R.string.not_specified),
        COMMENTARY("Commentary", R.string.Commentary),
        MUSIC("Music", R.string.Music),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string);

        public final String label;
        public final int labelResId;

        AudioType(final String _label, final int _labelResId) {
            label = _label;
            labelResId = _labelResId;
        }

        /**
         * Matching is exact and case-sensitive on the stored label. UNDEFINED's label is "", so
         * both "" and any unknown label give UNDEFINED, and a null label also gives UNDEFINED.
         * LANGUAGE displays with the empty string resource, so its visible text has to come from
         * elsewhere.
         */
        public static AudioType fromLabel(final String _label) {
            for (AudioType audioType : AudioType.values()) {
                if (audioType.label.equals(_label)) {
                    return audioType;
                }
            }
            return AudioType.UNDEFINED;
        }
    }

    public enum SubtitleType {
        UNDEFINED("", R.string.not_specified),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string);

        public final String label;
        public final int labelResId;

        SubtitleType(final String _label, final int _labelResId) {
            label = _label;
            labelResId = _labelResId;
        }

        /**
         * Exact, case-sensitive match on the label. Empty, unknown and null input all give
         * UNDEFINED.
         */
        public static SubtitleType fromLabel(final String _label) {
            for (SubtitleType subtitleType : SubtitleType.values()) {
                if (subtitleType.label.equals(_label)) {
                    return subtitleType;
                }
            }
            return SubtitleType.UNDEFINED;
        }
    }

    /**
     * Audio formats, each with the channel layouts it can carry.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public enum AudioFormat {
        UNDEFINED("", new AudioChannels[]{}),
        DOLBY_DIGITAL("Dolby Digital",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1}),
        DOLBY_DIGITAL_SURROUND_EX("Dolby Digital Surround EX",
                new AudioChannels[]{AudioChannels._5_1, AudioChannels._6_1}),
        DOLBY_DIGITAL_PLUS("Dolby Digital Plus",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1, AudioChannels._7_1}),
        DOLBY_TRUE_HD("Dolby TrueHD",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._7_1}),
        DOLBY_ATMOS("Dolby Atmos",
                new AudioChannels[]{}),
        DOLBY_SURROUND("Dolby Surround",
                new AudioChannels[]{AudioChannels._3_0_MONO, AudioChannels._4_0}),
        DTS("DTS",
                new AudioChannels[] {AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1}),
        DTS_ES_MATRIX("DTS-ES Matrix",
                new AudioChannels[] {AudioChannels._6_1}),
        DTS_ES_DISCRETE("DTS-ES Discrete",
                new AudioChannels[] {AudioChannels._6_1}),
        DTS_HD_MASTER("DTS-HD Master",
                new AudioChannels[] {AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1,
                        AudioChannels._7_1}),
        DTS_HD_HIGH_RES("DTS-HD High Resolution",
                new AudioChannels[] {AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1,
                        AudioChannels._7_1}),
        DTS_X("DTS:X",
                new AudioChannels[] {}),
        DTS_HEADPHONE_X("DTS Headphone:X",
                new AudioChannels[] {}),
        AURO("Auro",
                new AudioChannels[] {AudioChannels._8_0, AudioChannels._8_1, AudioChannels._9_0, AudioChannels._9_1, AudioChannels._10_0, AudioChannels._10_1, AudioChannels._11_0,
                        AudioChannels._11_1, AudioChannels._13_0, AudioChannels._13_1}),
        MPEG_AUDIO("MPEG Audio",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO}),
        PCM_UNCOMPRESSED("PCM",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1, AudioChannels._7_1}),
        OTHER("Other",
                new AudioChannels[] {AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1, AudioChannels._7_1});

        public final List<AudioChannels> channels;
        public final String label;

        AudioFormat(final String _label, final AudioChannels[] _channels) {
            // The list is wrapped as unmodifiable because these enum constants are shared across
            // the whole process. If a caller changed the list, every later user would see the
            // change.
            channels = Collections.unmodifiableList(Arrays.asList(_channels));
            label = _label;
        }

        /**
         * Exact, case-sensitive match on the display label, for example "DTS:X" gives DTS_X.
         * Unknown, empty or null labels give UNDEFINED.
         */
        public static AudioFormat fromLabel(final String _label) {
            for (AudioFormat audioFormat : AudioFormat.values()) {
                if (audioFormat.label.equals(_label)) {
                    return audioFormat;
                }
            }
            return AudioFormat.UNDEFINED;
        }
    }

    /**
     * Labels are the stored text of each layout. _3_0 has a label but no AudioFormat lists it, so
     * it can still be reached through fromLabel("3.0").
     */
    public enum AudioChannels {
        UNDEFINED(""),
        _1_0("1.0"),
        _2_0("2.0"),
        _2_0_MONO("2.0 (Mono)"),
        _3_0("3.0"),
        _3_0_MONO("3.0 (Mono)"),
        _4_0("4.0"),
        _5_1("5.1"),
        _6_1("6.1"),
        _7_1("7.1"),
        _8_0("8.0"),
        _8_1("8.1"),
        _9_0("9.0"),
        _9_1("9.1"),
        _10_0("10.0"),
        _10_1("10.1"),
        _11_0("11.0"),
        _11_1("11.1"),
        _13_0("13.0"),
        _13_1("13.1");

        public final String label;

        AudioChannels(final String _label) {
            label = _label;
        }

        /**
         * Exact string match, so "5.1" gives _5_1 but "5.1 " does not. Empty, unknown or null
         * input gives UNDEFINED.
         */
        public static AudioChannels fromLabel(final String _label) {
            for (AudioChannels channels : AudioChannels.values()) {
                if (channels.label.equals(_label)) {
                    return channels;
                }
            }
            return AudioChannels.UNDEFINED;
        }
    }

}
