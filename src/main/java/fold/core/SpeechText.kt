package fold.core

import java.util.Locale

/**
 * Speech-safe text for voice output.
 *
 * Rules:
 *  - road-system prefixes (US/I/SR/CR/FR/…) and two-letter state codes before a route
 *    number are expanded, and the number is read as words;
 *  - known abbreviations (RD/HWY/MI/…) and chart-only abbreviations (L/R/SO/…) are
 *    expanded depending on how they are cased;
 *  - listed acronyms are spelled out letter by letter;
 *  - all-caps input is de-shouted to lowercase;
 *  - "!!", "&" and "~" become a pause, "and" and "about"; spaced dashes become commas.
 */
object SpeechText {

    /**
     * Indexed by the value itself for 0 to 19, so twoDigits needs n below 20 here.
     */
    private val ONES = arrayOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
        "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
        "eighteen", "nineteen")
    /**
     * Entries 0 and 1 stay empty because twoDigits sends every value under 20 to ONES.
     */
    private val TENS = arrayOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
        "eighty", "ninety")

    /**
     * n must be 0 to 99; 100 or more would index past TENS. For example, 47 gives "forty-seven".
     */
    fun twoDigits(n: Int): String = when {
        n < 20 -> ONES[n]
        n % 10 == 0 -> TENS[n / 10]
        else -> "${TENS[n / 10]}-${ONES[n % 10]}"
    }

    /**
     * Road numbers the way they'd read: three-digit numbers with an "oh" zero bridge
     * ("two oh six"), four-digit numbers paired like years, larger numbers as digits.
     */
    fun roadNumber(n: Int): String = when {
        n < 100 -> twoDigits(n)
        // r is the last two digits. 206 gives "two oh six", 300 "three hundred" and 415 "four
        // fifteen".
        n < 1000 -> when (val r = n % 100) {
            0 -> "${ONES[n / 100]} hundred"
            else -> "${ONES[n / 100]} ${if (r < 10) "oh ${ONES[r]}" else twoDigits(r)}"
        }
        // Reads as two pairs, so 1950 gives "nineteen fifty", 1005 "ten oh five" and 1900
        // "nineteen hundred".
        n < 10000 -> {
            val r = n % 100
            when {
                r == 0 && n % 1000 != 0 -> "${twoDigits(n / 100)} hundred"
                else -> "${twoDigits(n / 100)} ${when {
                    r == 0 -> "hundred"
                    r < 10 -> "oh ${ONES[r]}"
                    else -> twoDigits(r)
                }}"
            }
        }
        else -> n.toString()
    }

    // Road-system prefixes and their spoken form.
    private val PREFIX = mapOf(
        "US" to "U S", "I" to "I",
        "SR" to "state route", "SH" to "state highway", "CR" to "county road",
        "CO RD" to "county road", "FR" to "forest road", "FS" to "forest road",
        "FSR" to "forest road", "NF" to "forest road", "NFS" to "forest road",
        "BLM" to "B L M road",
        "HWY" to "highway", "RTE" to "route", "RT" to "route",
        "TR" to "trail", "TRL" to "trail", "EXIT" to "exit",
    )

    // US state and Canadian province codes: an uppercase code before a route number is
    // spelled out as letters.
    private val STATES = "AL AK AZ AR CA CO CT DE FL GA ID IL IA KS KY LA MD MA MI MN MS MO MT NE NV NH NJ NM NY NC ND OH PA RI SC SD TN TX UT VT VA WA WV WI WY AB BC MB NB NL NS PE QC SK YT NT NU".split(' ').toSet()

    // Abbreviations and their spoken form. "BR" appears twice; the later entry wins.
    private val WORDS = mapOf(
        "RD" to "road", "HWY" to "highway", "AVE" to "avenue", "AV" to "avenue",
        "BLVD" to "boulevard", "LN" to "lane", "PKWY" to "parkway", "TRL" to "trail",
        "JCT" to "junction", "XING" to "crossing", "XRD" to "crossroads",
        "MTN" to "mountain", "CRK" to "creek", "CYN" to "canyon", "RR" to "railroad",
        "FWY" to "freeway", "EXPY" to "expressway", "CTR" to "center",
        "BR" to "bridge",
        "MI" to "miles", "MILE" to "mile", "KM" to "kilometres",
        "FT" to "feet", "YD" to "yards", "YDS" to "yards",
        "MPH" to "miles an hour", "KPH" to "kilometres an hour", "KMH" to "kilometres an hour",
        "APPROX" to "about", "W/" to "with", "W/O" to "without", "ODO" to "odometer",
        "NC" to "do not cut", "SS" to "special stage", "CG" to "cattle guard",
        "L" to "left", "R" to "right", "KL" to "keep left", "KR" to "keep right",
        "SO" to "straight on", "TL" to "turn left", "TR" to "turn right",
        "BL" to "bear left", "BR" to "bear right", "KPL" to "keep left",
        "KPR" to "keep right", "KPS" to "keep straight",
        "FPP" to "follow the main track", "FRO" to "follow the road",
        "HP" to "off track", "PP" to "main track", "DN" to "dune", "DNX" to "dunes",
    )

    // Acronyms spelled out letter by letter when written in capitals.
    private val ACRONYMS = setOf("BLM", "USFS", "ATV", "OHV", "UTV", "GPS", "ATC", "FTC", "MTC",
        "CP", "USA", "UK", "NPS", "BNSF", "ID")

    // Chart-only abbreviations: expanded only in all-caps text, or when written in
    // capitals with at least two letters.
    private val CHART_ONLY = setOf(
        "L", "R", "KL", "KR", "SO", "TL", "TR", "BL", "BR",
        "CG", "NC", "SS", "ODO", "PP", "HP", "DN", "DNX",
        "FPP", "FRO",
        "KPL", "KPR", "KPS",
    )

    fun forVoice(text: String): String {
        var t = text.trim()
        if (t.isEmpty()) return t
        // This runs before the letter count, so the lowercase "and" or "about" it inserts stops
        // that input from counting as all caps.
        t = t.replace(Regex("!{2,}"), " ").replace("&", " and ").replace("~", " about ")
        val letters = t.filter { it.isLetter() }
        // all-caps input (at least two letters, none lowercase) is treated as shouted
        val allCaps = letters.length >= 2 && letters.none { it.isLowerCase() }
        // route designations: prefix + number + optional letter suffix
        var s = t.replace(Regex("\\b(US|I|SR|SH|CR|CO RD|FR|FSR|FS|NFS|NF|BLM|HWY|RTE|RT|TRL|TR|EXIT|[A-Z]{2})[- ]?(\\d{1,4})([A-Z])?\\b", RegexOption.IGNORE_CASE)) { m ->
            val pfx = m.groupValues[1].uppercase()
            // \d{1,4} caps n at 9999, so toInt cannot overflow and roadNumber never reaches its
            // digit-string branch from here.
            val n = m.groupValues[2].toInt()
            val suf = m.groupValues[3].uppercase()
            // With IGNORE_CASE, any two letters before a number match [A-Z]{2}. A pair that is not
            // an uppercase state code keeps the original text.
            val expanded = PREFIX[pfx] ?: if (pfx in STATES && m.groupValues[1].all { it.isUpperCase() })
                // an uppercase state code is spelled out
                pfx.toCharArray().joinToString(" ") else return@replace m.value
            // a known prefix not written in capitals stays as written, except HWY/RTE/EXIT/TRL
            if (PREFIX[pfx] != null && m.groupValues[1] != m.groupValues[1].uppercase()
                && pfx !in setOf("HWY", "RTE", "EXIT", "TRL"))
                // Lowercase or mixed-case "us 12" stays as written, while "hwy 50" still becomes
                // "highway fifty".
                return@replace m.value
            // "SR 206A" gives "state route two oh six A".
            val num = roadNumber(n)
            "$expanded $num${if (suf.isNotEmpty()) " $suf" else ""}"
        }
        // abbreviations and acronyms, with an optional trailing period
        s = s.replace(Regex("(?<![\\w/])([A-Za-z]{1,6}/?[A-Za-z]?)(?![\\w/])\\.?")) { m ->
            val w = m.groupValues[1]
            val u = w.uppercase()
            // Expansion drops the optional period, so "Rd." becomes "road", while unmatched words
            // keep theirs through m.value.
            val full = WORDS[u]
            // "ID" is spelled out only in all-caps text
            if (u in ACRONYMS && w == u)
                // Acronyms are checked before WORDS, so a capitalized acronym is never expanded as
                // a word.
                return@replace if (u == "ID" && !allCaps) w else w.toCharArray().joinToString(" ")
            if (full == null) return@replace m.value
            if (u in CHART_ONLY)
                // In mixed-case text "L" alone and "tl" stay, while "KL" becomes "keep left".
                return@replace if (!allCaps && (w != u || w.length < 2)) m.value else full
            if (u !in setOf("MI", "FT", "YD", "YDS"))
                // Other words expand unless they start lowercase: "Rd" expands, "rd" stays.
                return@replace if (w != u && !w.first().isUpperCase()) m.value else full
            // units expand when written all in capitals or all in lowercase
            if (w != u && w != w.lowercase()) m.value else full
        }
        if (allCaps)
            // Needs two or more characters, so spelled letters such as "U S" or a route suffix
            // survive de-shouting.
            s = s.replace(Regex("\\b[A-Z][A-Z']+\\b")) { m ->
                val word = m.value
                // acronyms still spell; every other capitalized word is lowered
                if (word in ACRONYMS) word.toCharArray().joinToString(" ") else word.lowercase()
            }
        // a dash with surrounding space becomes a comma; compact dashes stay
        return s.replace(Regex("\\s*-\\s+|\\s+-\\s*"), ", ")
                .replace(Regex("\\s+"), " ")
                .replace(Regex("\\s+([,.;:])"), "$1")
                .trim()
    }
}
