/*
 * Builds short sessions of multiple-choice questions as a JSONArray of objects with prompt,
 * choices, correct and hint keys, for Math, Spelling or, for any other subject string, Grammar.
 * There are two entry families: createForGrade draws from grade-indexed tables and generators, and
 * create draws from tables indexed by age band, difficulty and stage. Both clamp their numeric
 * inputs and then dispatch on the subject. Every question is finished by numberQuestion or
 * twoChoice, which shuffle the options with the caller's Random and record where the right one
 * landed. Math by grade can steer away from a previous session by comparing prompt-plus-answer
 * signatures.
 */
package app.jalvoza.prototype;

import app.jalvoza.core.LearningRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static tables and static methods. The shown methods read the tables but never write
 * to them, so all calls share them, while per-call state lives in locals and in the Random passed
 * down.
 */
final class Lessons {
    /**
     * Default question count when a caller gives none. It is also the fixed length of every
     * session from the create path, whose spelling pool holds six candidates and whose grammar
     * pool holds nine, so both can always fill it.
     */
    private static final int SESSION_SIZE = 5;

    /**
     * Each entry is a correct spelling and a misspelling joined by a vertical bar. Rows are
     * indexed by grade + 1, so row 0 serves grade -1 and the eight rows cover grades -1 through 6.
     * gradeSpelling reads a wrapping window of 14 entries from one row.
     */
    private static final String[][] GRADE_SPELLING = {
        {"am|amm", "at|aht", "big|bigg", "can|cann", "hop|hopp", "in|innn", "it|itt", "me|meee", "no|noo", "on|onnn", "red|reded", "run|runnn", "see|seee", "sit|sittz", "up|uppp", "we|wea", "yes|yess", "zip|zippz", "cat|catt", "dog|dogg", "sun|sunn", "hat|hatt", "bed|bedd", "map|mapp", "pig|pigg", "pen|penn", "ten|tenn", "top|topp", "leg|legg", "hot|hott", "bug|bugg", "cup|cupp", "mud|mudd", "net|nett", "pet|pett", "pot|pott", "rat|ratt", "sad|sadd", "bus|bussz", "fun|funn", "jam|jamm", "wet|wett"},
        {"and|aned", "bat|batt", "bed|bedd", "box|bocks", "did|didd", "fun|funn", "get|gett", "hen|henn", "hot|hott", "leg|legg", "map|mapp", "pet|pett", "pig|pigg", "stop|stopp", "sun|sunn", "top|topp", "van|vann", "win|winn", "cap|capp", "fan|fann", "fox|foks", "gum|gumm", "jet|jett", "kid|kidd", "lip|lipp", "log|logg", "nap|napp", "nod|nodd", "pad|padd", "pin|pinn", "rug|rugg", "sip|sipp", "tap|tapp", "wag|wagg", "back|bak", "duck|duk", "bell|belz", "hill|hilz", "rock|rok", "sock|sokz", "neck|nek", "tell|telz"},
        {"after|aftir", "came|caim", "every|evry", "first|furst", "from|frum", "green|grean", "help|hellp", "jump|jomp", "little|littel", "make|maik", "night|nigth", "play|plai", "said|sed", "school|scool", "then|thenn", "there|thair", "under|undur", "where|wher", "bring|brign", "brown|browne", "clean|cleen", "cloud|clowd", "draw|drawe", "drink|drnik", "found|fownd", "good|goood", "grow|growe", "home|hoem", "keep|keap", "last|lastt", "long|lonng", "much|mutch", "must|musst", "new|neew", "next|nekst", "small|smal", "soon|soone", "start|starrt", "them|themm", "think|thnik", "white|whiet", "yellow|yello"},
        {"around|arround", "because|becaus", "before|befor", "birthday|birtday", "change|chanje", "children|childrens", "different|diferent", "enough|enuf", "family|famly", "friend|freind", "laugh|laff", "morning|mornin", "people|peple", "picture|pictur", "right|rihgt", "should|shoud", "together|togather", "world|werld", "always|allways", "basket|baskit", "brother|brothur", "carry|cary", "city|citty", "close|cloze", "count|cownt", "dinner|dinerz", "dollar|doller", "flower|flowerr", "follow|folow", "happy|hapy", "heavy|hevy", "inside|insyde", "letter|leter", "mother|mothur", "open|openn", "paper|papper", "rabbit|rabit", "sister|sistur", "story|storeyzz", "table|tabel", "today|tuday", "winter|wintur"},
        {"answer|anser", "caught|cought", "complete|compleet", "country|cuntry", "describe|discribe", "early|earley", "favorite|favorit", "important|importent", "learned|learntt", "minute|minit", "problem|probem", "question|quesion", "remember|rember", "sentence|sentance", "straight|straigth", "thought|thaught", "through|thruogh", "usually|usualy", "address|adress", "airport|airprot", "almost|allmost", "bicycle|bicyle", "center|centerr", "circle|circel", "discover|discovver", "double|dubble", "example|exampel", "famous|famus", "finally|finaly", "future|futuer", "history|histroy", "hundred|hunderd", "island|islannd", "journey|journney", "language|langauge", "measure|mesure", "natural|natrual", "ocean|occean", "ordinary|ordinery", "possible|possibel", "promise|prommise", "special|speical"},
        {"available|availible", "business|buisness", "calendar|calender", "decide|deside", "describe|discribe", "develop|develope", "difference|diffrence", "environment|enviroment", "exercise|excercise", "experience|experiance", "grammar|grammer", "knowledge|knowlege", "necessary|neccessary", "occasion|ocassion", "probably|probly", "receive|recieve", "separate|seperate", "temperature|temprature", "accident|acident", "activity|activty", "attention|atention", "audience|audiance", "balance|balence", "captain|captaun", "certain|certian", "character|charactor", "consider|considder", "continue|continew", "dangerous|dangerus", "division|divison", "energy|energey", "explain|explane", "fraction|fractoin", "imagine|imagin", "instrument|instrumment", "material|materielz", "observe|obserrve", "opposite|oposite", "position|positoin", "regular|reguler", "solution|solutoin", "surprise|suprise"},
        {"achieve|acheive", "apparent|apparant", "category|catagory", "committee|comittee", "conscience|concience", "definitely|definately", "embarrass|embarass", "existence|existance", "foreign|foriegn", "government|goverment", "independent|independant", "maintenance|maintainance", "noticeable|noticable", "privilege|privelege", "recommend|reccomend", "relevant|relevent", "rhythm|rythm", "tomorrow|tommorow", "absence|absense", "ancient|anciant", "assistance|assistence", "awkward|akward", "boundary|boundry", "competition|competiton", "curiosity|curiousity", "dictionary|dictionery", "discussion|discusion", "especially|especialy", "familiar|familar", "flexible|flexable", "frequently|frequentley", "identity|identety", "interrupt|interupt", "laboratory|laboritory", "marvelous|marvelus", "opportunity|oppertunity", "physical|phisical", "preparation|preperation", "responsibility|responsibilty", "sincerely|sincerly", "symbol|symbal", "variety|varitey"},
        {"accommodate|accomodate", "acknowledgment|acknowledgementt", "bureaucracy|bureacracy", "conscientious|consciencious", "entrepreneur|entreprenuer", "exaggerate|exagerate", "guarantee|garantee", "hierarchy|heirarchy", "immediately|imediately", "miscellaneous|miscelaneous", "occasionally|ocassionally", "perseverance|perseverence", "phenomenon|phenominon", "pronunciation|pronounciation", "questionnaire|questionaire", "supersede|supercede", "unnecessary|unneccessary", "withhold|withold", "abbreviation|abreviation", "accessible|accesible", "accomplish|acomplish", "analysis|analisis", "anniversary|anniversery", "appreciate|apreciate", "architecture|architechture", "association|asociation", "cautious|cautous", "circumstance|circumstence", "collaboration|colaboration", "consequence|consequense", "correspondence|correspondance", "courageous|corageous", "efficient|efficent", "equivalent|equivilent", "explanation|explaination", "extraordinary|extraordinery", "hypothesis|hypothisis", "investigate|investegate", "observation|observatoin", "perspective|perspectve", "significant|signifcant", "sufficient|sufficent"}
    };

    /**
     * Rows are indexed by grade + 1, as in GRADE_SPELLING. Each row holds nine rule triples, one
     * for each level*3+round value from 0 to 8. Every name must match a case in grammarQuestion,
     * or building that question throws IllegalArgumentException.
     */
    private static final String[][][] GRADE_GRAMMAR = {
        {{"CAPITAL", "PERIOD", "COMPLETE"}, {"QUESTION", "NOUN_VERB", "CAPITAL"}, {"COMPLETE", "PLURAL", "PERIOD"}, {"NOUN_VERB", "QUESTION", "CAPITAL"}, {"PLURAL", "COMPLETE", "PERIOD"}, {"ADJECTIVE", "NOUN_VERB", "QUESTION"}, {"COMPLETE", "CAPITAL", "PLURAL"}, {"ADJECTIVE", "PERIOD", "QUESTION"}, {"NOUN_VERB", "COMPLETE", "CAPITAL"}},
        {{"CAPITAL", "PERIOD", "QUESTION"}, {"COMPLETE", "PLURAL", "NOUN_VERB"}, {"ADJECTIVE", "AGREEMENT", "COMPLETE"}, {"PLURAL", "NOUN_VERB", "PERIOD"}, {"AGREEMENT", "PAST", "ADJECTIVE"}, {"QUESTION", "COMPLETE", "CAPITAL"}, {"PAST", "AGREEMENT", "PLURAL"}, {"ADJECTIVE", "NOUN_VERB", "COMPLETE"}, {"CAPITAL", "QUESTION", "AGREEMENT"}},
        {{"COMPLETE", "NOUN_VERB", "CAPITAL"}, {"AGREEMENT", "PAST", "PLURAL"}, {"ADJECTIVE", "QUESTION", "COMPLETE"}, {"PAST", "IRREGULAR_PLURAL", "AGREEMENT"}, {"CONTRACTION", "POSSESSIVE", "COMMA_LIST"}, {"HOMOPHONE", "ADJECTIVE", "COMPLETE"}, {"IRREGULAR_PLURAL", "PAST", "AGREEMENT"}, {"COMMA_LIST", "CONTRACTION", "POSSESSIVE"}, {"HOMOPHONE", "COMPLETE", "CAPITAL"}},
        {{"AGREEMENT", "PAST", "IRREGULAR_PLURAL"}, {"CONTRACTION", "POSSESSIVE", "COMMA_LIST"}, {"HOMOPHONE", "COMPOUND", "ADVERB"}, {"PAST", "AGREEMENT", "ADJECTIVE"}, {"POSSESSIVE", "CONTRACTION", "HOMOPHONE"}, {"COMPOUND", "COMMA_LIST", "ADVERB"}, {"IRREGULAR_PLURAL", "PAST", "AGREEMENT"}, {"HOMOPHONE", "POSSESSIVE", "CONTRACTION"}, {"COMPOUND", "ADVERB", "COMMA_LIST"}},
        {{"AGREEMENT", "COMMA_LIST", "POSSESSIVE"}, {"HOMOPHONE", "COMPOUND", "ADVERB"}, {"THERE_THEIR", "ITS_ITS", "CLAUSE"}, {"COMMA_LIST", "POSSESSIVE", "CONTRACTION"}, {"COMPOUND", "ADVERB", "HOMOPHONE"}, {"CLAUSE", "COMMA_INTRO", "THERE_THEIR"}, {"ITS_ITS", "HOMOPHONE", "POSSESSIVE"}, {"CLAUSE", "COMMA_INTRO", "COMPOUND"}, {"ADVERB", "THERE_THEIR", "ITS_ITS"}},
        {{"COMPOUND", "ADVERB", "HOMOPHONE"}, {"THERE_THEIR", "ITS_ITS", "CLAUSE"}, {"COMMA_INTRO", "PARALLEL", "PRONOUN_CASE"}, {"CLAUSE", "COMPOUND", "COMMA_INTRO"}, {"PARALLEL", "PRONOUN_CASE", "AGREEMENT"}, {"SEMICOLON", "MODIFIER", "CLAUSE"}, {"THERE_THEIR", "ITS_ITS", "HOMOPHONE"}, {"COMMA_INTRO", "PARALLEL", "PRONOUN_CASE"}, {"SEMICOLON", "MODIFIER", "COMPOUND"}},
        {{"CLAUSE", "COMMA_INTRO", "COMPOUND"}, {"PARALLEL", "PRONOUN_CASE", "AGREEMENT"}, {"SEMICOLON", "MODIFIER", "COMMA_INTRO"}, {"COMPOUND", "CLAUSE", "SEMICOLON"}, {"PRONOUN_CASE", "PARALLEL", "MODIFIER"}, {"ACTIVE_VOICE", "SEMICOLON", "CLAUSE"}, {"COMMA_INTRO", "COMPOUND", "PARALLEL"}, {"MODIFIER", "PRONOUN_CASE", "SEMICOLON"}, {"ACTIVE_VOICE", "CLAUSE", "PARALLEL"}},
        {{"CLAUSE", "COMMA_INTRO", "SEMICOLON"}, {"PARALLEL", "PRONOUN_CASE", "MODIFIER"}, {"ACTIVE_VOICE", "COMPOUND", "SEMICOLON"}, {"COMMA_INTRO", "CLAUSE", "MODIFIER"}, {"PRONOUN_CASE", "PARALLEL", "ACTIVE_VOICE"}, {"SEMICOLON", "MODIFIER", "COMPOUND"}, {"CLAUSE", "PARALLEL", "COMMA_INTRO"}, {"ACTIVE_VOICE", "PRONOUN_CASE", "MODIFIER"}, {"SEMICOLON", "COMPOUND", "PARALLEL"}}
    };

    /**
     * Indexed [ageBand][difficulty]. The spelling method reads each list as three stages of six
     * pairs, so every list must hold at least 18 entries for stage 2 to take its sublist.
     */
    private static final String[][][] SPELLING = {
        {
            {"cat|caat", "dog|doog", "sun|sonn", "hat|hatt", "bed|bedd", "map|mapp", "fish|fich", "ship|shipp", "frog|frawg", "hand|hannd", "milk|milc", "jump|jomp", "black|blak", "clock|clok", "plant|plent", "smile|smiel", "train|trayne", "brush|brusch"},
            {"play|plai", "rain|rayne", "boat|boatt", "seed|sead", "moon|mune", "cube|cyoob", "chair|chaire", "night|nigth", "green|grean", "float|floaht", "dream|dreem", "stone|stoan", "happy|hapy", "rabbit|rabit", "little|littel", "yellow|yello", "basket|baskit", "winter|wintur"},
            {"house|hous", "mouse|mowse", "light|ligth", "three|thre", "white|whiet", "queen|queean", "people|peple", "water|watter", "again|agen", "every|evry", "pretty|prety", "could|coud", "friend|freind", "school|scool", "because|becaus", "before|befor", "around|arround", "family|famly"}
        },
        {
            {"garden|gardin", "window|windo", "morning|mornin", "animal|annimal", "number|numbur", "summer|sumer", "teacher|techer", "kitchen|kichen", "picture|pictur", "country|cuntry", "answer|anser", "minute|minit", "favorite|favorit", "remember|rember", "together|togather", "important|importent", "different|diferent", "sentence|sentance"},
            {"careful|carefull", "helpful|helpfull", "quickly|quickley", "slowly|slowley", "kindness|kindnes", "payment|paiment", "beginning|begining", "stopped|stoped", "running|runing", "happier|happyer", "easiest|easyest", "studies|studys", "beautiful|beautifull", "thought|thaught", "enough|enouf", "through|thruogh", "brought|brawt", "caught|cought"},
            {"there|thairr", "their|thier", "they're|theyre", "you're|youre", "doesn't|doesnt", "couldn't|couldnt", "calendar|calender", "library|libary", "probably|probly", "separate|seperate", "surprise|suprise", "straight|straigth", "knowledge|knowlege", "exercise|excercise", "business|buisness", "environment|enviroment", "temperature|temprature", "necessary|neccessary"}
        },
        {
            {"achieve|acheive", "believe|beleive", "receive|recieve", "ceiling|seiling", "neighbor|nieghbor", "weight|wieght", "available|availible", "beginning|begining", "committee|comittee", "embarrass|embarass", "immediately|imediately", "occasion|ocassion", "definitely|definately", "government|goverment", "privilege|privelege", "recommend|reccomend", "relevant|relevent", "tomorrow|tommorow"},
            {"apparent|apparant", "argument|arguement", "category|catagory", "conscience|concience", "existence|existance", "foreign|foriegn", "grammar|grammer", "independent|independant", "maintenance|maintainance", "noticeable|noticable", "persistent|persistant", "pronunciation|pronounciation", "questionnaire|questionaire", "restaurant|restaraunt", "rhythm|rythm", "schedule|shedule", "threshold|threshhold", "vacuum|vaccuum"},
            {"accommodate|accomodate", "acknowledgment|acknowledgementt", "bureaucracy|bureacracy", "conscientious|consciencious", "entrepreneur|entreprenuer", "exaggerate|exagerate", "guarantee|garantee", "hierarchy|heirarchy", "miscellaneous|miscelaneous", "occasionally|ocassionally", "perseverance|perseverence", "phenomenon|phenominon", "questionnaire|questionnairre", "reconnaissance|reconaissance", "supersede|supercede", "unnecessary|unneccessary", "Wednesday|Wensday", "withhold|withold"}
        }
    };

    /**
     * Indexed [ageBand][difficulty][stage]. Each leaf names three grammar rules, and each rule
     * gives three variants, so grammar shuffles nine candidates and keeps five.
     */
    private static final String[][][][] GRAMMAR_RULES = {
        {{{"CAPITAL", "PERIOD", "QUESTION"}, {"PLURAL", "COMPLETE", "CAPITAL"}, {"PAST", "ADJECTIVE", "AGREEMENT"}}, {{"COMPLETE", "PLURAL", "QUESTION"}, {"AGREEMENT", "PAST", "ADJECTIVE"}, {"CONTRACTION", "COMMA_LIST", "POSSESSIVE"}}, {{"AGREEMENT", "PAST", "ADJECTIVE"}, {"IRREGULAR_PLURAL", "CONTRACTION", "COMMA_LIST"}, {"POSSESSIVE", "HOMOPHONE", "COMPOUND"}}},
        {{{"CAPITAL", "COMPLETE", "AGREEMENT"}, {"PAST", "ADJECTIVE", "IRREGULAR_PLURAL"}, {"COMMA_LIST", "CONTRACTION", "POSSESSIVE"}}, {{"AGREEMENT", "PAST", "IRREGULAR_PLURAL"}, {"CONTRACTION", "POSSESSIVE", "HOMOPHONE"}, {"COMPOUND", "ADVERB", "THERE_THEIR"}}, {{"CONTRACTION", "POSSESSIVE", "HOMOPHONE"}, {"COMPOUND", "ADVERB", "THERE_THEIR"}, {"ITS_ITS", "CLAUSE", "COMMA_INTRO"}}},
        {{{"AGREEMENT", "PAST", "COMMA_LIST"}, {"POSSESSIVE", "HOMOPHONE", "COMPOUND"}, {"ADVERB", "THERE_THEIR", "ITS_ITS"}}, {{"POSSESSIVE", "HOMOPHONE", "COMPOUND"}, {"ADVERB", "THERE_THEIR", "ITS_ITS"}, {"CLAUSE", "COMMA_INTRO", "PARALLEL"}}, {{"ADVERB", "THERE_THEIR", "ITS_ITS"}, {"CLAUSE", "COMMA_INTRO", "PARALLEL"}, {"SEMICOLON", "PRONOUN_CASE", "MODIFIER"}}}
    };

    /**
     * Convenience overload that uses a fresh unseeded Random, no previous session and SESSION_SIZE
     * questions. The overloads below fill in the same defaults for whichever of these arguments
     * they omit.
     */
    static JSONArray createForGrade(String subject, int intensity, int grade, int round)
            throws JSONException {
        return createForGrade(subject, intensity, grade, round, new Random(), null, SESSION_SIZE);
    }

    /**
     * Takes the caller's Random. A seeded instance therefore gives the same questions for the same
     * arguments, because every shuffle and draw below comes from that one generator.
     */
    static JSONArray createForGrade(String subject, int intensity, int grade, int round, Random random)
            throws JSONException {
        return createForGrade(subject, intensity, grade, round, random, null, SESSION_SIZE);
    }

    /**
     * The count is clamped to 3..10 in the full overload, so asking for 20 yields 10 questions and
     * asking for 1 yields 3.
     */
    static JSONArray createForGrade(String subject, int intensity, int grade, int round, int count)
            throws JSONException {
        return createForGrade(subject, intensity, grade, round, new Random(), null, count);
    }

    /**
     * previous is only consulted for Math, where questions whose signatures appear in it are
     * avoided if possible. Spelling and Grammar ignore it.
     */
    static JSONArray createForGrade(String subject, int intensity, int grade, int round, JSONArray previous)
            throws JSONException {
        return createForGrade(subject, intensity, grade, round, new Random(), previous, SESSION_SIZE);
    }

    /**
     * Same as the overload above with an explicit count, again using a fresh Random.
     */
    static JSONArray createForGrade(String subject, int intensity, int grade, int round, JSONArray previous,
            int count) throws JSONException {
        return createForGrade(subject, intensity, grade, round, new Random(), previous, count);
    }

    /**
     * Seeded variant that avoids the previous Math session and uses the default count.
     */
    static JSONArray createForGrade(String subject, int intensity, int grade, int round, Random random,
            JSONArray previous) throws JSONException {
        return createForGrade(subject, intensity, grade, round, random, previous, SESSION_SIZE);
    }

    /**
     * Core of the grade path: it normalises and clamps every input, then hands off to one of three
     * generators. All the shorter overloads end here.
     */
    static JSONArray createForGrade(String subject, int intensity, int grade, int round, Random random,
            JSONArray previous, int count) throws JSONException {
        // LearningRoute.grade normalises the raw grade. The grade tables are indexed by grade + 1
        // over eight rows, so the value it returns must stay within -1..6 for the spelling and
        // grammar lookups.
        final int safeGrade = LearningRoute.grade(grade);
        // intensity and round each become 0..2. The generators combine them as level*3+round,
        // giving a skill or rule-row index of 0..8.
        final int difficulty = clamp(intensity, 0, 2);
        final int safeRound = clamp(round, 0, 2);
        // 3..10 keeps the count inside the 14-pair spelling window and below the twelve grammar
        // candidates. Math has no fixed pool, only a limited number of draws per question.
        final int safeCount = clamp(count, 3, 10);
        // The match is exact and case-sensitive. "math", null or any unknown subject falls through
        // to grammar instead of failing.
        if ("Math".equals(subject)) {
            return gradeMath(safeGrade, difficulty, safeRound, random, previous, safeCount);
        }
        if ("Spelling".equals(subject)) {
            // previous is not passed here, so back-to-back spelling sessions can repeat words.
            return gradeSpelling(safeGrade, difficulty, safeRound, random, safeCount);
        }
        return gradeGrammar(safeGrade, difficulty, safeRound, random, safeCount);
    }

    /**
     * Starts at stage 0: the first six words of a spelling list, the first rule triple, or the
     * smallest math ranges.
     */
    static JSONArray create(String subject, int difficulty, int ageBand) throws JSONException {
        return create(subject, difficulty, ageBand, 0);
    }

    /**
     * Age-band path. It always returns SESSION_SIZE questions and has no count or previous-session
     * parameters.
     */
    static JSONArray create(String subject, int difficulty, int ageBand, int stage) throws JSONException {
        // All three inputs are clamped to 0..2 because they index three-way tables and branches
        // directly; a stage of 5 becomes 2 and -3 becomes 0.
        final int level = clamp(difficulty, 0, 2);
        final int age = clamp(ageBand, 0, 2);
        final int round = clamp(stage, 0, 2);
        // A new unseeded Random on every call, so this path cannot be made repeatable from
        // outside.
        final Random random = new Random();
        if ("Math".equals(subject)) {
            return math(age, level, round, random);
        }
        if ("Spelling".equals(subject)) {
            return spelling(age, level, round, random);
        }
        return grammar(age, level, round, random);
    }

    /**
     * Picks count two-choice spelling questions from a window of the grade's word row, chosen by
     * level and round.
     */
    private static JSONArray gradeSpelling(int grade, int level, int round, Random random, int count)
            throws JSONException {
        // Grade -1 reads row 0 and grade 6 reads row 7.
        final String[] pool = GRADE_SPELLING[grade + 1];
        // Window start: each level moves 14 entries and each round moves 4, wrapping by the row
        // length. For a 42-entry row at level 2, round 2, (28 + 8) % 42 = 36, so the window covers
        // entries 36–41 and then 0–7.
        final int start = (level * 14 + round * 4) % pool.length;
        final List<String> source = new ArrayList<>();
        // Copying 14 consecutive positions modulo the length lets a window that runs off the end
        // continue at the start of the row.
        for (int i = 0; i < 14; i++) {
            source.add(pool[(start + i) % pool.length]);
        }
        // Shuffling the window and taking the first count entries picks count different positions.
        // count is at most 10, so it never exceeds the 14 copied.
        Collections.shuffle(source, random);

        JSONArray questions = new JSONArray();
        for (int i = 0; i < count; i++) {
            // The -1 limit keeps trailing empty parts. Index 0 is the correct spelling and index 1
            // the misspelling shown against it.
            final String[] pair = source.get(i).split("\\|", -1);
            questions.put(twoChoice(
                "Choose the correct spelling.", pair[0], pair[1],
                "The correct spelling is “" + pair[0] + ".”", random));
        }
        return questions;
    }

    /**
     * Builds count unique grammar questions from one rule triple plus the grade's supplemental
     * items, failing if too few unique ones exist.
     */
    private static JSONArray gradeGrammar(int grade, int level, int round, Random random, int count)
            throws JSONException {
        // level*3+round picks one of the nine triples in the grade's row; level 1, round 2 reads
        // triple 5.
        final String[] rules = GRADE_GRAMMAR[grade + 1][level * 3 + round];
        final List<JSONObject> pool = new ArrayList<>();
        // Three rules with three variants each give nine questions. The three supplemental items
        // below bring the candidates to twelve.
        for (String rule : rules) {
            for (int variant = 0; variant < 3; variant++) {
                pool.add(grammarQuestion(rule, variant, random));
            }
        }
        for (int variant = 0; variant < 3; variant++) {
            pool.add(supplementalGrammar(grade, variant, random));
        }
        // A single shuffle decides both which candidates survive the count limit and the order
        // they appear in.
        Collections.shuffle(pool, random);
        JSONArray questions = new JSONArray();
        final Set<String> usedSignatures = new HashSet<>();
        for (JSONObject question : pool) {
            // The signature is the prompt plus the text of the correct choice. Two candidates
            // asking the same thing with the same right answer count once, even if their option
            // order differs.
            final String signature = question.getString("prompt") + "|"
                + question.getJSONArray("choices").getString(question.getInt("correct"));
            if (usedSignatures.add(signature)) {
                questions.put(question);
            }
            // Checked after each insertion so the loop stops as soon as exactly count questions
            // are collected.
            if (questions.length() == count) {
                break;
            }
        }
        // With twelve candidates at most, a count near 10 can exceed the unique ones. The method
        // then throws rather than returning a shorter session.
        if (questions.length() < count) {
            throw new JSONException("Grammar pool cannot support " + count + " unique questions");
        }
        return questions;
    }

    /**
     * Produces count math questions. It alternates two generators, keeps every question within a
     * session distinct by signature, and avoids questions from previous whenever a fresh one turns
     * up within the draw limit.
     */
    private static JSONArray gradeMath(int grade, int level, int round, Random random,
        JSONArray previous, int count) throws JSONException {
        // skill ranges 0..8. Dividing by 3 gives the level used by expandedMathQuestion;
        // gradeMathQuestion compares it against 3 and 6, and grade 2 also uses skill % 3, the
        // round.
        final int skill = level * 3 + round;
        final JSONArray questions = new JSONArray();
        // Signatures already chosen in this session.
        final Set<String> used = new HashSet<>();
        // Signatures from the previous session. The set is empty when previous is null, so the
        // recent check never rejects anything.
        final Set<String> recent = signatures(previous);
        for (int index = 0; index < count; index++) {
            JSONObject selected = null;
            JSONObject preferredFallback = null;
            JSONObject fallback = null;
            String preferredFallbackKey = null;
            String fallbackKey = null;
            // First pass: up to 80 draws looking for a question that is new to both this session
            // and the previous one.
            for (int attempt = 0; attempt < 80; attempt++) {
                // Even positions always use the expanded generator. Odd positions try the core
                // generator for their first 20 attempts, then switch to expanded to widen the pool
                // when core questions keep colliding. With count 5, positions 0, 2 and 4 are
                // expanded.
                final JSONObject candidate = index % 2 == 0 || attempt >= 20
                    ? expandedMathQuestion(grade, skill, random)
                    : gradeMathQuestion(grade, skill, random);
                final String candidateKey = mathSignature(candidate);
                // Remember the first draw not yet used in this session. A draw that is also absent
                // from recent is selected at once, so if the pass ends with no selection, this
                // remembered draw is one from the previous session that may still be taken.
                if (!used.contains(candidateKey)) {
                    if (fallback == null) {
                        fallback = candidate;
                        fallbackKey = candidateKey;
                    }
                    if (preferredFallback == null && !recent.contains(candidateKey)) {
                        preferredFallback = candidate;
                        preferredFallbackKey = candidateKey;
                    }
                }
                // The recent test runs first, so a previous-session draw is never added to used
                // here and stays available to the fallback.
                if (!recent.contains(candidateKey) && used.add(candidateKey)) {
                    selected = candidate;
                    break;
                }
            }
            // Prefer a question unused in this session and absent from the previous one.
            if (selected == null && preferredFallback != null) {
                // A fallback is added to used explicitly, because the first pass only records a
                // signature when it selects it; without this a later position could pick the same
                // question.
                selected = preferredFallback;
                used.add(preferredFallbackKey);
            } else if (selected == null && fallback != null) {
                selected = fallback;
                used.add(fallbackKey);
            }
            // Second pass: it runs only when all 80 first-pass draws were already used in this
            // session. It drops the previous-session rule and accepts any signature not yet used.
            for (int attempt = 0; attempt < 80 && selected == null; attempt++) {
                final JSONObject candidate = index % 2 == 0 || attempt >= 20
                    ? expandedMathQuestion(grade, skill, random)
                    : gradeMathQuestion(grade, skill, random);
                final String candidateKey = mathSignature(candidate);
                if (used.add(candidateKey)) {
                    selected = candidate;
                }
            }
            // Reached only when 160 draws gave nothing unused in this session. The whole call then
            // fails with JSONException instead of returning a short session.
            if (selected == null) {
                throw new JSONException("Unable to generate a distinct math question");
            }
            questions.put(selected);
        }
        return questions;
    }

    /**
     * Prompt plus the correct option's text, such as "3 + 4 = ?|7". Option order and hint are left
     * out, so the same question with reshuffled choices still matches.
     */
    private static String mathSignature(JSONObject question) throws JSONException {
        return question.getString("prompt") + "|"
            + question.getJSONArray("choices").getString(question.getInt("correct"));
    }

    /**
     * Accepts any array of objects shaped by question(). An element lacking prompt, choices or
     * correct makes getString or getInt throw JSONException.
     */
    private static Set<String> signatures(JSONArray questions) throws JSONException {
        final Set<String> result = new HashSet<>();
        // A null previous session yields an empty set, so nothing is treated as recent.
        if (questions == null) {
            return result;
        }
        for (int index = 0; index < questions.length(); index++) {
            result.add(mathSignature(questions.getJSONObject(index)));
        }
        return result;
    }

    /**
     * Second math generator: word problems and measurement items per grade and level, plus one
     * fixed item type per grade for a quarter of draws.
     */
    private static JSONObject expandedMathQuestion(int grade, int skill, Random random)
        throws JSONException {
        // Dividing by 3 recovers the level, 0 to 2. The round part of skill does not affect this
        // generator.
        final int complexity = skill / 3;
        // Variant 0, one draw in four, skips the level-specific block and uses the single
        // per-grade item after it; values 1–3 use the level-specific items.
        final int variant = random.nextInt(4);
        if (variant != 0) {
            if (grade == -1) {
                if (complexity == 0) {
                    // The shown number is 1..8, so the expected next number is 2..9.
                    final int answer = random.nextInt(8) + 1;
                    return numberQuestion("What number comes after " + answer + "?",
                        answer + 1, 1, "Say the next counting number.", random);
                }
                if (complexity == 1) {
                    // Starting at 2 keeps the number before it at 1 or more.
                    final int answer = random.nextInt(8) + 2;
                    return numberQuestion("What number comes before " + answer + "?",
                        answer - 1, 1, "Count up and stop one number earlier.", random);
                }
                // 1..5 blocks, so the totals are 2..6.
                final int answer = random.nextInt(5) + 1;
                return numberQuestion("You have " + answer + " blocks. Add 1 block. How many blocks now?",
                    answer + 1, 1, "Count on one more.", random);
            }
            if (grade == 0) {
                if (complexity == 0) {
                    // 1..9 keeps the missing part to ten between 1 and 9; 7 asks for 3.
                    final int answer = random.nextInt(9) + 1;
                    return numberQuestion(answer + " and how many more make 10?", 10 - answer,
                        2, "Count from your number up to ten.", random);
                }
                if (complexity == 1) {
                    final int smaller = random.nextInt(10) + 1;
                    // larger is 1 to 5 above smaller, so the two choices always differ.
                    final int larger = smaller + 1 + random.nextInt(5);
                    return twoChoice("Which number is smaller: " + smaller + " or " + larger + "?",
                        smaller + "", larger + "", "The smaller number comes earlier when counting.", random);
                }
                // start 0..7, so the pattern's next value is 3..10.
                final int start = random.nextInt(8);
                return numberQuestion("Finish the counting pattern: " + start + ", "
                        + (start + 1) + ", " + (start + 2) + ", ?",
                    start + 3, 1, "Add one each time.", random);
            }
            if (grade == 1) {
                if (complexity == 0) {
                    // Hours 1..11, so the reply 2..12 never needs to wrap past twelve o'clock.
                    final int start = random.nextInt(11) + 1;
                    return numberQuestion("It is " + start + " o'clock. What hour is it 1 hour later?",
                        start + 1, 1, "Move forward one hour.", random);
                }
                if (complexity == 1) {
                    final int longer = random.nextInt(10) + 2;
                    // shorter is drawn from 1..longer-1, so the difference is at least 1; ribbons
                    // of 9 and 4 cm give 5.
                    final int shorter = random.nextInt(longer - 1) + 1;
                    return numberQuestion("A ribbon is " + longer + " cm long. Another is "
                            + shorter + " cm long. How many cm longer is the first?",
                        longer - shorter, 2, "Subtract the shorter length from the longer length.", random);
                }
                // The sequence starts at 10..50; step 2 shows 20, 30, 40 and expects 50.
                final int step = random.nextInt(5) + 1;
                return numberQuestion("Count by 10: " + (step * 10) + ", " + ((step + 1) * 10)
                        + ", " + ((step + 2) * 10) + ", ?",
                    (step + 3) * 10, 10, "Add ten at each step.", random);
            }
            if (grade == 2) {
                if (complexity == 0) {
                    final int nickels = random.nextInt(6) + 1;
                    final int pennies = random.nextInt(9) + 1;
                    // 3 nickels and 4 pennies give 3*5 + 4 = 19.
                    return numberQuestion("How many cents are " + nickels + " U.S. nickels and "
                            + pennies + " pennies worth?",
                        nickels * 5 + pennies, 5, "Each nickel is five cents and each penny is one cent.", random);
                }
                if (complexity == 1) {
                    final int start = random.nextInt(30) + 1;
                    // end is drawn from start+1..59, so both times stay within one hour and the
                    // difference is positive. start 12 gives a bound of 47 and an end of 13..59.
                    final int end = start + 1 + random.nextInt(59 - start);
                    // %02d pads single-digit minutes, so 5 shows as 2:05. Locale.US keeps the
                    // formatting independent of the device locale.
                    return numberQuestion("A game starts at 2:" + String.format(Locale.US, "%02d", start)
                            + " and ends at 2:" + String.format(Locale.US, "%02d", end)
                            + " the same afternoon. How many minutes pass?",
                        end - start, 5, "Both times are in the same hour. Subtract the minutes.", random);
                }
                final int start = random.nextInt(9) + 1;
                // The step is 2 or 5 and also serves as the distractor span.
                final int step = random.nextBoolean() ? 2 : 5;
                return numberQuestion("Continue adding " + step + ": " + start + ", "
                        + (start + step) + ", " + (start + step * 2) + ", ?",
                    start + step * 3, step, "Add the same amount once more.", random);
            }
            if (grade == 3) {
                // Width and height are drawn before the branch, so every grade 3 item advances the
                // random sequence by two, including the hours item that ignores them.
                final int width = random.nextInt(9) + 2;
                final int height = random.nextInt(9) + 2;
                if (complexity == 0) {
                    // A 4 by 6 rectangle expects 24; the perimeter branch below would expect (4 +
                    // 6) * 2 = 20.
                    return numberQuestion("A rectangle is " + width + " cm long and " + height
                            + " cm wide. What is its area in square cm?",
                        width * height, 4, "Multiply length by width to count square units.", random);
                }
                if (complexity == 1) {
                    return numberQuestion("A rectangle is " + width + " cm long and " + height
                            + " cm wide. What is its perimeter in cm?",
                        (width + height) * 2, 4, "Add all four side lengths.", random);
                }
                final int hours = random.nextInt(4) + 1;
                // Minutes 1..59 never make a whole hour; 2 hours and 15 minutes expects 135.
                final int minutes = random.nextInt(59) + 1;
                return numberQuestion("How many minutes are in " + hours + " hours and "
                        + minutes + " minutes?",
                    hours * 60 + minutes, 10, "Each hour has sixty minutes.", random);
            }
            if (grade == 4) {
                if (complexity == 0) {
                    // A numerator below the denominator keeps the fraction proper. 2/5 with
                    // multiplier 3 shows 2/5 = ?/15 and expects 6.
                    final int denominator = random.nextInt(8) + 2;
                    final int numerator = random.nextInt(denominator - 1) + 1;
                    final int multiplier = random.nextInt(5) + 2;
                    return numberQuestion("Complete the equivalent fraction: " + numerator
                            + "/" + denominator + " = ?/" + (denominator * multiplier),
                        numerator * multiplier, 3,
                        "Multiply numerator and denominator by the same number.", random);
                }
                if (complexity == 1) {
                    final int meters = random.nextInt(9) + 1;
                    // 3 meters and 45 centimeters expects 345.
                    final int centimeters = random.nextInt(99) + 1;
                    return numberQuestion("How many centimeters are in " + meters + " meters and "
                            + centimeters + " centimeters?",
                        meters * 100 + centimeters, 25,
                        "One meter is one hundred centimeters.", random);
                }
                // Draws 101..990.
                final int answer = random.nextInt(890) + 101;
                // Adding 50 before integer division rounds half up: 349 becomes 399 / 100 = 3, so
                // 300, while 350 becomes 400.
                return numberQuestion("Round " + answer + " to the nearest hundred.",
                    ((answer + 50) / 100) * 100, 100, "Use the tens digit: five or more rounds up.", random);
            }
            if (grade == 5) {
                if (complexity == 0) {
                    final int denominator = random.nextInt(9) + 2;
                    final int numerator = random.nextInt(denominator - 1) + 1;
                    // whole is a multiple of the denominator, so whole / denominator is exact: 3/4
                    // of 24 gives (24 / 4) * 3 = 18.
                    final int whole = (random.nextInt(9) + 2) * denominator;
                    return numberQuestion("What is " + numerator + "/" + denominator + " of "
                            + whole + "?",
                        (whole / denominator) * numerator, 5,
                        "Divide by the denominator, then multiply by the numerator.", random);
                }
                if (complexity == 1) {
                    // Values are tenths. larger 57 and subtrahend 12 show 5.7 − 1.2, with 4.5
                    // correct and 5.5, one whole more, as the distractor. subtrahend stays below
                    // larger, so the difference is at least 0.1.
                    final int larger = random.nextInt(80) + 20;
                    final int subtrahend = random.nextInt(larger - 1) + 1;
                    return twoChoice(String.format(Locale.US, "%.1f − %.1f = ?",
                            larger / 10.0, subtrahend / 10.0),
                        String.format(Locale.US, "%.1f", (larger - subtrahend) / 10.0),
                        String.format(Locale.US, "%.1f", (larger - subtrahend + 10) / 10.0),
                        "Line up decimal points before subtracting.", random);
                }
                // milliliters is the tenths digit of the liter amount here. Values 2 and 3 show
                // 2.3 liters and expect 2*1000 + 3*100 = 2300.
                final int liters = random.nextInt(9) + 1;
                final int milliliters = random.nextInt(9) + 1;
                return numberQuestion("How many milliliters are in " + liters + "."
                        + milliliters + " liters?",
                    liters * 1000 + milliliters * 100, 100,
                    "One liter is one thousand milliliters.", random);
            }
            // Any grade other than -1 through 5 uses these three level-specific items.
            if (complexity == 0) {
                // Both values are multiples of 10, so percent*whole is a multiple of 100 and the
                // division is exact: 30% of 70 is 2100 / 100 = 21.
                final int percent = (random.nextInt(9) + 1) * 10;
                final int whole = (random.nextInt(20) + 1) * 10;
                return numberQuestion("What is " + percent + "% of " + whole + "?",
                    percent * whole / 100, 5, "Percent means out of one hundred.", random);
            }
            if (complexity == 1) {
                final int slope = random.nextInt(10) + 2;
                final int input = random.nextInt(10) + 1;
                final int intercept = random.nextInt(15) + 1;
                // slope 3, x = 4 and intercept 5 expect 17.
                return numberQuestion("Evaluate " + slope + " × x + " + intercept
                        + " when x = " + input + ".",
                    slope * input + intercept, 5, "Replace x, multiply first, then add.", random);
            }
            final int first = random.nextInt(30) + 1;
            final int step = random.nextInt(8) + 1;
            // Three evenly spaced values have the middle one as their mean: 7, 10 and 13 expect
            // 10.
            return numberQuestion("What is the mean of " + first + ", " + (first + step)
                    + ", and " + (first + step * 2) + "?",
                first + step, 3,
                "Add the three values, then divide by three.", random);
        }
        // Reached when variant is 0: one fixed item type per grade, regardless of level.
        if (grade == -1) {
            final int stars = random.nextInt(8) + 1;
            int moons = random.nextInt(8) + 1;
            // Equal counts would make both choices identical, so moons moves to stars + 1, or
            // wraps to 1 when stars is 8.
            if (stars == moons) {
                moons = stars != 8 ? stars + 1 : 1;
            }
            return twoChoice("Which group has more: " + stars + " stars or " + moons + " moons?",
                Integer.toString(Math.max(stars, moons)), Integer.toString(Math.min(stars, moons)),
                "Compare the two groups by counting.", random);
        }
        if (grade == 0) {
            final int more = random.nextInt(8) + 1;
            final int start = random.nextInt(8) + 1;
            return numberQuestion("What is " + more + " more than " + start + "?", more + start,
                2, "Count on from the starting number.", random);
        }
        if (grade == 1) {
            // Pages 8..20 and pages read 1..pages-1, so at least one page remains.
            final int pages = random.nextInt(13) + 8;
            final int read = random.nextInt(pages - 1) + 1;
            return numberQuestion("A book has " + pages + " pages. You read " + read
                    + ". How many pages remain?",
                pages - read, 2, "Subtract the pages you read.", random);
        }
        if (grade == 2) {
            // Rows 2..6 of 2..9 apples give 4..54.
            final int rows = random.nextInt(5) + 2;
            final int perRow = random.nextInt(8) + 2;
            return numberQuestion("A box has " + rows + " rows of " + perRow + " apples. How many apples?",
                rows * perRow, 4, "Multiply rows by apples in each row.", random);
        }
        if (grade == 3) {
            // Multiplying before adding matches the hint: 4 × 6 + 3 expects 27.
            final int left = random.nextInt(8) + 2;
            final int right = random.nextInt(8) + 2;
            final int extra = random.nextInt(9) + 1;
            return numberQuestion("What is " + left + " × " + right + " + " + extra + "?",
                left * right + extra, 5, "Multiply first, then add.", random);
        }
        if (grade == 4) {
            // The prompt appends "0%" to a digit, so 3 reads as 30%. Since whole is a multiple of
            // 10, 3*50/10 = 15 is exact.
            final int tensOfPercent = random.nextInt(9) + 1;
            final int whole = (random.nextInt(9) + 2) * 10;
            return numberQuestion("What is " + tensOfPercent + "0% of " + whole + "?",
                tensOfPercent * whole / 10, 10, "Find the percent part of the whole.", random);
        }
        if (grade == 5) {
            final int perBatch = random.nextInt(8) + 2;
            final int batches = random.nextInt(6) + 2;
            // The prompt shows the product, so the quotient is exact: 4 cups per batch over 3
            // batches shows 12 cups.
            return numberQuestion("A recipe uses " + (perBatch * batches) + " cups for " + batches
                    + " batches. How many cups per batch?",
                perBatch, 3, "Divide the total cups by the number of batches.", random);
        }
        final int coefficient = random.nextInt(8) + 2;
        final int unknown = random.nextInt(10) + 2;
        // Shows the product and expects the factor: 3x = 15 expects 5.
        return numberQuestion("Solve " + coefficient + "x = " + (coefficient * unknown) + ". What is x?",
            unknown, 3, "Divide both sides by the coefficient.", random);
    }

    /**
     * Core math generator. Within each grade, skill below 3 (level 0), below 6 (level 1) and
     * otherwise (level 2) chooses the item type; the round only widens ranges where noted.
     */
    private static JSONObject gradeMathQuestion(int grade, int skill, Random random)
        throws JSONException {
        if (grade == -1) {
            if (skill < 3) {
                // The bound skill + 3 grows with the round: skill 0 gives 1..3 steps and skill 2
                // gives 1..5. The prompt says "step" only for 1.
                final int steps = random.nextInt(skill + 3) + 1;
                return numberQuestion("Count on " + steps + " step"
                        + (steps == 1 ? "" : "s") + " from 0.",
                    steps, 1, "Start at zero and count once for each step.", random);
            }
            if (skill < 6) {
                final int left = random.nextInt(6);
                int right = random.nextInt(6);
                // A 0 and 0 draw would leave no smaller number, so right becomes 1.
                if (left == 0 && right == 0) {
                    right = 1;
                }
                final int greater = Math.max(left, right);
                int other = Math.min(left, right);
                // Equal draws set other to greater - 1, so 3 and 3 become 3 against 2. greater is
                // at least 1 here, so other never goes negative.
                if (other == greater) {
                    other = greater - 1;
                }
                return twoChoice("Which number is greater?", Integer.toString(greater), Integer.toString(other),
                    "The greater number is farther along when you count.", random);
            }
            final int left = random.nextInt(4);
            // right is drawn below 6 - left, so the sum stays at 5 or less.
            final int right = random.nextInt(6 - left);
            return numberQuestion(left + " + " + right + " = ?",
                left + right, 1, "Count all the objects together.", random);
        }
        if (grade == 0) {
            if (skill < 3) {
                final int left = random.nextInt(6);
                // The same bound keeps sums within 0..5, and 0 + 0 = ? can appear.
                final int right = random.nextInt(6 - left);
                return numberQuestion(left + " + " + right + " = ?",
                    left + right, 1, "Count on from the first number.", random);
            }
            if (skill < 6) {
                final int start = random.nextInt(10) + 1;
                // removed is 0..start, so the difference is 0..start and never negative.
                final int removed = random.nextInt(start + 1);
                return numberQuestion(start + " − " + removed + " = ?",
                    start - removed, 1, "Take away one at a time, then count what remains.", random);
            }
            final int total = random.nextInt(8) + 3;
            // part is 0..total; 4 + ? = 9 expects 5, and both 0 and total itself can be drawn.
            final int part = random.nextInt(total + 1);
            return numberQuestion(part + " + ? = " + total, total - part,
                1, "Count on from " + part + " until you reach " + total + ".", random);
        }
        if (grade == 1) {
            if (skill < 3) {
                final int addend = random.nextInt(19) + 1;
                // other is drawn below 20 - addend, keeping the sum within 2..20.
                final int other = random.nextInt(20 - addend) + 1;
                return numberQuestion(addend + " + " + other + " = ?",
                    addend + other, 2, "Make a ten when that helps, then add what remains.", random);
            }
            if (skill < 6) {
                final int total = random.nextInt(16) + 5;
                // part is 0..total, so the difference is never negative.
                final int part = random.nextInt(total + 1);
                return numberQuestion(total + " − " + part + " = ?", total - part,
                    2, "Subtract to ten, then subtract the rest.", random);
            }
            // Tens 1..9 and ones 0..9 give 10..99.
            final int tens = random.nextInt(9) + 1;
            final int ones = random.nextInt(10);
            return numberQuestion("How many ones are in " + tens + " tens and " + ones + " ones?",
                tens * 10 + ones, 5, "Each ten is ten ones.", random);
        }
        if (grade == 2) {
            // The upper bound grows with the level: 100, 500 or 1000.
            final int max = skill < 3 ? 100 : skill < 6 ? 500 : 1000;
            // skill % 3 is the round: round 2 asks about equal groups, round 0 adds and round 1
            // subtracts.
            if (skill % 3 == 2) {
                final int groups = random.nextInt(5) + 2;
                final int each = random.nextInt(5) + 2;
                return numberQuestion(groups + " equal groups of " + each
                        + " make how many?",
                    groups * each, 2, "Add " + each + " once for each group.", random);
            }
            // first lies in 10..max.
            final int first = random.nextInt(max - 9) + 10;
            // For addition, second is 1..max-first, or 1 when first equals max, so the sum stays
            // within max whenever first is below it. For subtraction, second is 1..first, so the
            // difference is 0..first-1.
            final int second = random.nextInt(skill % 3 == 0
                ? Math.max(1, max - first) : first) + 1;
            final boolean subtract = skill % 3 != 0;
            // The distractor span grows with the bound: 100 gives 4, 500 gives 10 and 1000 gives
            // 20.
            return numberQuestion(first + (subtract ? " − " : " + ") + second + " = ?",
                subtract ? first - second : first + second,
                Math.max(4, max / 50),
                "Line up hundreds, tens, and ones by place value.", random);
        }
        if (grade == 3) {
            if (skill < 3) {
                final int left = random.nextInt(9) + 2;
                final int right = random.nextInt(9) + 2;
                return numberQuestion(left + " × " + right + " = ?", left * right,
                    4, "Use equal groups or a known multiplication fact.", random);
            }
            if (skill < 6) {
                // The prompt shows the product, so the division is exact: 42 ÷ 6 expects 7.
                final int divisor = random.nextInt(9) + 2;
                final int answer = random.nextInt(9) + 2;
                return numberQuestion(divisor * answer + " ÷ " + divisor + " = ?",
                    answer, 3, "Division asks how many equal groups fit.", random);
            }
            final int denominator = random.nextInt(7) + 2;
            final int numerator = random.nextInt(denominator - 1) + 1;
            // The denominator is 2..8 and the numerator 1..denominator-1, so the reversed fraction
            // always differs from the correct one.
            return twoChoice("Which fraction means " + numerator + " of "
                    + denominator + " equal parts?",
                numerator + "/" + denominator, denominator + "/" + numerator,
                "The top number counts chosen parts; the bottom counts all equal parts.", random);
        }
        if (grade == 4) {
            if (skill < 3) {
                // Two-digit by 2..12, with a wide span of 10 because the products run up to 1188.
                final int left = random.nextInt(90) + 10;
                final int right = random.nextInt(11) + 2;
                return numberQuestion(left + " × " + right + " = ?", left * right,
                    10, "Break the larger factor into tens and ones.", random);
            }
            if (skill < 6) {
                final int divisor = random.nextInt(11) + 2;
                final int answer = random.nextInt(41) + 10;
                return numberQuestion(divisor * answer + " ÷ " + divisor + " = ?",
                    answer, 5, "Use multiplication to check the quotient.", random);
            }
            final int smallFactor = random.nextInt(8) + 2;
            // product is smallFactor times 2..9. The distractor smallFactor + product is larger
            // than product, so it cannot divide it.
            final int product = (random.nextInt(8) + 2) * smallFactor;
            return twoChoice("Which number is a factor of " + product + "?",
                Integer.toString(smallFactor), Integer.toString(smallFactor + product),
                "A factor divides the number with no remainder.", random);
        }
        if (grade == 5) {
            if (skill < 3) {
                final int left = random.nextInt(90) + 10;
                final int right = random.nextInt(90) + 10;
                // Tenths again: 3.4 + 5.8 expects 9.2, with 10.2 as the distractor.
                return twoChoice(String.format(Locale.US, "%.1f + %.1f = ?",
                    left / 10.0, right / 10.0), String.format(Locale.US, "%.1f", (left + right) / 10.0),
                    String.format(Locale.US, "%.1f", (left + right + 10) / 10.0),
                    "Line up decimal points before adding.", random);
            }
            if (skill < 6) {
                final int denominator = random.nextInt(8) + 3;
                final int left = random.nextInt(denominator - 1) + 1;
                // right is drawn below denominator - left, so the sum is at most the denominator.
                // 2/7 + 3/7 shows 5/7 against 5/14, and a full sum can appear as 7/7.
                final int right = random.nextInt(denominator - left) + 1;
                return twoChoice(left + "/" + denominator + " + " + right + "/"
                        + denominator + " = ?",
                    (left + right) + "/" + denominator,
                    (left + right) + "/" + (denominator * 2),
                    "With like denominators, add the numerators and keep the denominator.", random);
            }
            // Length and width 2..10 and height 2..7 give volumes of 8..700.
            final int length = random.nextInt(9) + 2;
            final int width = random.nextInt(9) + 2;
            final int height = random.nextInt(6) + 2;
            return numberQuestion("Volume of a " + length + " × " + width + " × "
                    + height + " rectangular prism?",
                length * width * height, 12, "Multiply length × width × height.", random);
        }
        if (skill < 3) {
            // Operands are -10..10. Negative distractors appear only when the sum itself is
            // negative, because numberQuestion rejects negatives otherwise.
            final int left = random.nextInt(21) - 10;
            final int right = random.nextInt(21) - 10;
            return numberQuestion(left + " + " + right + " = ?", left + right,
                4, "Use zero as the center of the number line.", random);
        }
        if (skill < 6) {
            final int perPart = random.nextInt(8) + 2;
            final int scale = random.nextInt(8) + 2;
            // perPart 4 and scale 3 show "4 to 1 ... 12 to ?" and expect 3.
            return numberQuestion("A ratio is " + perPart + " to 1. What matches "
                    + (perPart * scale) + " to ?",
                scale, 3, "Multiply or divide both parts of a ratio by the same number.", random);
        }
        final int unknown = random.nextInt(15) + 2;
        final int addend = random.nextInt(10) + 2;
        // x + 5 = 12 expects 7.
        return numberQuestion("x + " + addend + " = " + (unknown + addend) + ". What is x?",
            unknown, 3, "Undo addition by subtracting the same amount from both sides.", random);
    }

    /**
     * Arithmetic sessions for the age-band path: each question gets an operation from
     * chooseOperation and operands sized by age, difficulty and stage.
     */
    private static JSONArray math(int age, int difficulty, int stage, Random random)
            throws JSONException {
        JSONArray questions = new JSONArray();
        for (int index = 0; index < SESSION_SIZE; index++) {
            // The operation is drawn per question, so one session can mix every operation allowed
            // for these inputs.
            final int operation = chooseOperation(age, difficulty, stage, random);
            int left;
            int right;
            int answer;
            String symbol;
            String hint;
            if (operation == 0) {
                // The base range comes from [age][difficulty] and grows per stage by a quarter of
                // itself, at least 2. Age 1, difficulty 1, stage 2 gives 80 + 20*2 = 120.
                final int range = new int[][] {{10, 20, 30}, {40, 80, 150}, {100, 500, 1200}}[age][difficulty]
                    + Math.max(2, new int[][] {{10, 20, 30}, {40, 80, 150}, {100, 500, 1200}}[age][difficulty] / 4) * stage;
                // left is 1..range-1 and right is 1..range-left, so the sum is at most range; with
                // range 10, left 7 leaves right 1..3.
                left = random.nextInt(Math.max(2, range - 1)) + 1;
                right = random.nextInt(Math.max(1, range - left)) + 1;
                answer = left + right;
                symbol = "+";
                hint = "Add the ones first, then check your total.";
            } else if (operation == 1) {
                final int range = new int[][] {{10, 20, 35}, {50, 100, 200}, {150, 600, 1500}}[age][difficulty]
                    + Math.max(2, new int[][] {{10, 20, 35}, {50, 100, 200}, {150, 600, 1500}}[age][difficulty] / 4) * stage;
                // left is 2..range and right 1..left, so the answer is 0..left-1 and never
                // negative.
                left = random.nextInt(Math.max(1, range - 1)) + 2;
                right = random.nextInt(left) + 1;
                answer = left - right;
                symbol = "−";
                hint = "Count back from " + left + " by " + right + ".";
            } else if (operation == 2) {
                // The factor limit is 5, 10 or 12 by age, plus stage, capped at 12; age 0 at stage
                // 2 allows factors 2..7.
                final int maxFactor = Math
                    .min(12, new int[] {5, 10, 12}[age] + stage);
                left = random.nextInt(maxFactor - 1) + 2;
                right = random.nextInt(maxFactor - 1) + 2;
                answer = left * right;
                symbol = "×";
                hint = "Think of " + left + " groups of " + right + ".";
            } else {
                // Only ages 1 and 2 reach this branch, since chooseOperation never offers code 3
                // at age 0. Divisor and quotient are 2..10 at age 1 and 2..12 otherwise, and the
                // dividend is their product, so the division is exact.
                final int maxDivisor = age == 1 ? 10 : 12;
                right = random.nextInt(maxDivisor - 1) + 2;
                answer = random.nextInt(maxDivisor - 1) + 2;
                left = right * answer;
                symbol = "÷";
                hint = "Ask how many groups of " + right + " fit into " + left + ".";
            }
            // The distractor span is difficulty + stage + 1, so 1..5.
            questions.put(numberQuestion(left + " " + symbol + " " + right + " = ?", answer,
                Math.max(1, difficulty + stage + 1), hint, random));
        }
        return questions;
    }

    /**
     * Returns an operation code, 0 add, 1 subtract, 2 multiply or 3 divide, uniformly from the
     * options allowed for the inputs.
     */
    private static int chooseOperation(int age, int difficulty, int stage, Random random) {
        final int[] options;
        // Age 0 adds subtraction from difficulty 1 at stage 1 and allows multiplication only at
        // difficulty 2, stage 2.
        if (age == 0) {
            if (difficulty == 0) {
                options = new int[] {0};
            } else if (difficulty == 1) {
                options = stage == 0 ? new int[] {0} : new int[] {0, 1};
            } else {
                options = stage < 2 ? new int[] {0, 1} : new int[] {0, 1, 2};
            }
        } else if (age == 1) {
            // Age 1 always allows subtraction and adds multiplication and division from difficulty
            // 1, division there waiting until stage 1.
            if (difficulty == 0) {
                options = new int[] {0, 1};
            } else if (difficulty == 1) {
                options = stage == 0 ? new int[] {0, 1, 2} : new int[] {0, 1, 2, 3};
            } else {
                options = new int[] {0, 1, 2, 3};
            }
        } else {
            // Age 2 offers all four operations except at difficulty 0, which leaves out division.
            if (difficulty == 0) {
                options = new int[] {0, 1, 2};
            } else {
                options = new int[] {0, 1, 2, 3};
            }
        }
        return options[random.nextInt(options.length)];
    }

    /**
     * Spelling for the age-band path: six pairs from the current stage, with one swapped for
     * review from stage 1 on, and five asked.
     */
    private static JSONArray spelling(int age, int difficulty, int stage, Random random)
            throws JSONException {
        final String[] wordPool = SPELLING[age][difficulty];
        // Stage s introduces pairs 6s..6s+5, so stage 1 uses pairs 6–11.
        final int start = stage * 6;
        final List<String> allWords = new ArrayList<>();
        Collections.addAll(allWords, wordPool);
        // The copy is needed because the shuffle and set below must not write through to allWords.
        final List<String> questionWords = new ArrayList<>(allWords.subList(start, start + 6));
        Collections.shuffle(questionWords, random);
        // From stage 1 on, the last new pair after shuffling is replaced by a random pair from the
        // earlier stages, so each later session can revisit one older word.
        if (stage > 0) {
            final List<String> reviewWords = new ArrayList<>(allWords.subList(0, start));
            Collections.shuffle(reviewWords, random);
            questionWords.set(questionWords.size() - 1, reviewWords.get(0));
        }
        // The second shuffle moves the review pair away from the last slot. Only the first five of
        // six are asked, so one pair is dropped, and it is the review pair one time in six.
        Collections.shuffle(questionWords, random);
        JSONArray questions = new JSONArray();
        for (int index = 0; index < SESSION_SIZE; index++) {
            final String[] pair = questionWords.get(index).split("\\|", -1);
            questions.put(twoChoice("Choose the correct spelling.", pair[0], pair[1],
                "The correct spelling is “" + pair[0] + ".”", random));
        }
        return questions;
    }

    private static JSONArray grammar(int age, int difficulty, int stage, Random random)
            throws JSONException {
        // Three rules for this age, difficulty and stage, with three variants each, give nine
        // candidates.
        final String[] rules = GRAMMAR_RULES[age][difficulty][stage];
        final List<JSONObject> pool = new ArrayList<>();
        for (String rule : rules) {
            for (int variant = 0; variant < 3; variant++) {
                pool.add(grammarQuestion(rule, variant, random));
            }
        }
        Collections.shuffle(pool, random);
        JSONArray questions = new JSONArray();
        // The first five of the nine shuffled candidates are kept, without the signature check
        // that gradeGrammar applies.
        for (int index = 0; index < SESSION_SIZE; index++) {
            questions.put(pool.get(index));
        }
        return questions;
    }

    /**
     * Turns a rule name and a variant into one two-choice question with a hint.
     */
    private static JSONObject grammarQuestion(String rule, int variant, Random random)
            throws JSONException {
        String prompt;
        String good;
        String bad;
        String hint;
        // Each case sets the prompt, correct answer, distractor and hint from parallel three-entry
        // arrays indexed by variant, so variant must be 0..2.
        switch (rule) {
            case "CAPITAL": {
                final String[] names = {"Maya", "Owen", "Lena"};
                prompt = "Which name starts correctly?";
                good = names[variant];
                // Locale.ROOT keeps the lowercasing independent of the device locale.
                bad = names[variant].toLowerCase(Locale.ROOT);
                hint = "A person's name begins with a capital letter.";
                break;
            }
            case "PERIOD": {
                final String[] sentences = {"The dog naps", "We like music", "My coat is warm"};
                prompt = "Which sentence ends correctly?";
                good = sentences[variant] + ".";
                bad = sentences[variant];
                hint = "A telling sentence ends with a period.";
                break;
            }
            case "QUESTION": {
                final String[] questions = {"Where is my hat", "Can you help me", "When does school start"};
                prompt = "Which question ends correctly?";
                good = questions[variant] + "?";
                bad = questions[variant] + ".";
                hint = "A direct question ends with a question mark.";
                break;
            }
            case "PLURAL": {
                final String[] singular = {"cat", "book", "cup"};
                prompt = "Choose the word for more than one " + singular[variant] + ".";
                good = singular[variant] + "s";
                bad = singular[variant];
                hint = "Add s to show there is more than one.";
                break;
            }
            case "COMPLETE": {
                final String[] complete = {"Birds can fly.", "I ate lunch.", "The baby laughed."};
                final String[] partial = {"Can fly", "Ate lunch", "The baby"};
                prompt = "Pick the complete sentence.";
                good = complete[variant];
                bad = partial[variant];
                hint = "A complete sentence tells a whole thought.";
                break;
            }
            case "NOUN_VERB": {
                final String[] promptPool = {
                    "Which word names a person, place, or thing?",
                    "Which word shows an action?",
                    "Which word names a thing?"
                };
                final String[] answerPool = {"teacher", "jump", "pencil"};
                final String[] distractorPool = {"quickly", "pencil", "under"};
                prompt = promptPool[variant];
                good = answerPool[variant];
                bad = distractorPool[variant];
                // Variant 1 asks for an action word, so it gets the verb hint; the other two ask
                // for a noun.
                hint = variant == 1
                    ? "A verb can show an action."
                    : "A noun can name a person, place, animal, or thing.";
                break;
            }
            case "AGREEMENT": {
                final String[] correct = {
                    "She walks home.", "They are ready.", "The puppy likes toys."
                };
                final String[] incorrect = {
                    "She walk home.", "They is ready.", "The puppy like toys."
                };
                prompt = "Choose the sentence with the correct verb.";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "The subject and verb must agree.";
                break;
            }
            case "PAST": {
                final String[] correct = {
                    "Yesterday, we played.", "Last night, I read a book.", "On Monday, she went home."
                };
                final String[] incorrect = {
                    "Yesterday, we play.", "Last night, I reads a book.", "On Monday, she go home."
                };
                prompt = "Choose the sentence that correctly tells about the past.";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Time words such as yesterday call for a past-tense verb.";
                break;
            }
            case "ADJECTIVE": {
                final String[] promptPool = {
                    "Which word describes the moon?",
                    "Which word describes the soup?",
                    "Which word describes the rabbit?"
                };
                final String[] answerPool = {"bright", "hot", "quick"};
                final String[] distractorPool = {"moon", "soup", "hops"};
                prompt = promptPool[variant];
                good = answerPool[variant];
                bad = distractorPool[variant];
                hint = "An adjective describes a noun.";
                break;
            }
            case "IRREGULAR_PLURAL": {
                final String[] singular = {"child", "mouse", "tooth"};
                final String[] correct = {"children", "mice", "teeth"};
                final String[] incorrect = {"childs", "mouses", "tooths"};
                prompt = "Choose the usual plural of " + singular[variant] + ".";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Some plural words change instead of adding s.";
                break;
            }
            case "CONTRACTION": {
                final String[] expanded = {"they are", "do not", "you are"};
                final String[] correct = {"they're", "don't", "you're"};
                final String[] incorrect = {"their", "dont", "your"};
                // The expansion is wrapped in curly quotes with the period inside them.
                prompt = "Choose the contraction for “" + expanded[variant] + ".”";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "An apostrophe marks the missing letters.";
                break;
            }
            case "COMMA_LIST": {
                final String[] correct = {
                    "I packed socks, shoes, and a hat.",
                    "We saw lions, bears, and seals.",
                    "She bought milk, bread, and rice."
                };
                final String[] incorrect = {
                    "I packed socks shoes and a hat.",
                    "We saw lions bears and seals.",
                    "She bought milk bread and rice."
                };
                prompt = "Which list uses commas correctly?";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Commas separate three or more items in a list.";
                break;
            }
            case "POSSESSIVE": {
                final String[] correct = {
                    "the dog's bowl", "Mia's backpack", "the teacher's desk"
                };
                final String[] incorrect = {
                    "the dogs bowl", "Mias backpack", "the teachers desk"
                };
                prompt = "Which phrase shows that one person or animal owns something?";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Use apostrophe-s to show ownership by one noun.";
                break;
            }
            case "HOMOPHONE": {
                final String[] promptPool = {
                    "I can ___ the music.",
                    "Please come over ___.",
                    "She ___ the answer."
                };
                final String[] correct = {"hear", "here", "knew"};
                final String[] incorrect = {"here", "hear", "new"};
                prompt = promptPool[variant];
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Choose the word whose meaning fits the sentence.";
                break;
            }
            case "COMPOUND": {
                final String[] correct = {
                    "I was tired, but I finished my work.",
                    "It rained, so we stayed inside.",
                    "You can read, or you can draw."
                };
                final String[] incorrect = {
                    "I was tired, I finished my work.",
                    "It rained we stayed inside.",
                    "You can read you can draw."
                };
                prompt = "Which sentence correctly joins two complete ideas?";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Use a comma and a joining word between two complete ideas.";
                break;
            }
            case "ADVERB": {
                final String[] promptPool = {
                    "The turtle moved ___.",
                    "She spoke ___.",
                    "He finished the puzzle ___."
                };
                final String[] correct = {"slowly", "softly", "carefully"};
                final String[] incorrect = {"slowness", "silence", "caution"};
                prompt = promptPool[variant];
                good = correct[variant];
                bad = incorrect[variant];
                hint = "An adverb can describe how an action happens.";
                break;
            }
            case "THERE_THEIR": {
                final String[] promptPool = {
                    "The books are over ___.",
                    "___ team won the game.",
                    "Put your bag over ___."
                };
                // Variant 1 begins the sentence, so both of its options are capitalised.
                final String[] correct = {"there", "Their", "there"};
                final String[] incorrect = {"their", "There", "their"};
                prompt = promptPool[variant];
                good = correct[variant];
                bad = incorrect[variant];
                hint = "There points to a place; their shows ownership.";
                break;
            }
            case "ITS_ITS": {
                final String[] promptPool = {
                    "___ a sunny day.",
                    "The bird spread ___ wings.",
                    "___ time to leave."
                };
                // Variants 0 and 2 begin the sentence and are capitalised, while variant 1 sits
                // mid-sentence.
                final String[] correct = {"It's", "its", "It's"};
                final String[] incorrect = {"Its", "it's", "Its"};
                prompt = promptPool[variant];
                good = correct[variant];
                bad = incorrect[variant];
                hint = "It's means it is; its shows ownership.";
                break;
            }
            case "CLAUSE": {
                final String[] correct = {
                    "Because it rained, we stayed inside.",
                    "When the bell rang, class began.",
                    "Although I was tired, I finished."
                };
                final String[] incorrect = {
                    "Because it rained.",
                    "When the bell rang.",
                    "Although I was tired."
                };
                prompt = "Which is a complete sentence?";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "A dependent clause needs a complete idea with it.";
                break;
            }
            case "COMMA_INTRO": {
                final String[] correct = {
                    "Because it was raining, we stayed inside.",
                    "When the show ended, we went home.",
                    "Although I was tired, I finished my work."
                };
                final String[] incorrect = {
                    "Because it was raining we stayed inside.",
                    "When the show ended we went home.",
                    "Although I was tired I finished my work."
                };
                prompt = "Which sentence correctly marks the opening clause?";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Use a comma after an introductory dependent clause.";
                break;
            }
            case "PARALLEL": {
                final String[] correct = {
                    "She likes swimming, hiking, and biking.",
                    "We came to learn, to practice, and to improve.",
                    "The job was tiring, messy, and difficult."
                };
                final String[] incorrect = {
                    "She likes swimming, hiking, and to bike.",
                    "We came to learn, practicing, and improvement.",
                    "The job was tiring, a mess, and difficult."
                };
                prompt = "Which list uses the same grammatical form throughout?";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Items in a series should follow the same pattern.";
                break;
            }
            case "SEMICOLON": {
                final String[] correct = {
                    "The storm ended; the sun appeared.",
                    "I studied hard; I felt prepared.",
                    "The path was steep; we kept climbing."
                };
                final String[] incorrect = {
                    "The storm ended; after the rain.",
                    "I studied hard; for the test.",
                    "The path was steep; up the mountain."
                };
                prompt = "Which sentence uses a semicolon correctly?";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "A semicolon can join two closely related complete sentences.";
                break;
            }
            case "PRONOUN_CASE": {
                final String[] correct = {
                    "Jordan and I finished the project.",
                    "The coach spoke to Maya and me.",
                    "She and I arrived early."
                };
                final String[] incorrect = {
                    "Jordan and me finished the project.",
                    "The coach spoke to Maya and I.",
                    "Her and me arrived early."
                };
                prompt = "Choose the sentence with the correct pronoun.";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Test the pronoun by reading the sentence without the other name.";
                break;
            }
            // Each prompt states the intended meaning, and the distractor attaches the opening
            // phrase to the wrong subject.
            case "MODIFIER": {
                final String[] promptPool = {
                    "I walked home. Which sentence says that clearly?",
                    "The dog rolled in mud. Which sentence says that clearly?",
                    "Lena read the book. Which sentence says that clearly?"
                };
                final String[] correct = {
                    "Walking home, I saw a rainbow.",
                    "After rolling in mud, the dog needed a bath.",
                    "After reading the book, Lena wrote a review."
                };
                final String[] incorrect = {
                    "Walking home, a rainbow appeared.",
                    "After rolling in mud, a bath was needed.",
                    "After reading the book, the review was easy."
                };
                prompt = promptPool[variant];
                good = correct[variant];
                bad = incorrect[variant];
                hint = "Put the person or thing doing the action right after the opening phrase.";
                break;
            }
            case "ACTIVE_VOICE": {
                final String[] correct = {
                    "The class planted the garden.",
                    "Mina solved the puzzle.",
                    "The storm damaged the fence."
                };
                final String[] incorrect = {
                    "The garden was planted by the class.",
                    "The puzzle was solved by Mina.",
                    "The fence was damaged by the storm."
                };
                prompt = "Which sentence uses active voice?";
                good = correct[variant];
                bad = incorrect[variant];
                hint = "In active voice, the subject performs the action.";
                break;
            }
            // IllegalArgumentException is unchecked, so an unknown name passes straight out of
            // create and createForGrade despite their JSONException clauses.
            default:
                throw new IllegalArgumentException("Unknown grammar rule: " + rule);
        }
        // Every rule ends as a two-option question whose order is set by the shuffle.
        return twoChoice(prompt, good, bad, hint, random);
    }

    /**
     * Adds three grade-specific grammar items to gradeGrammar's pool, so each grade has at least
     * twelve candidates.
     */
    private static JSONObject supplementalGrammar(int grade, int variant, Random random)
            throws JSONException {
        String hint;
        String[][] options;
        // Cases -1 through 5 have their own items, and any other grade gets the perfect-tense set.
        switch (grade) {
            case -1:
                options = new String[][] {
                    {"Fill the blank: ___ apple.", "an", "a"},
                    {"Fill the blank: ___ dog.", "a", "an"},
                    {"Fill the blank: ___ egg.", "an", "a"}
                };
                hint = "Use an before a vowel sound and a before a consonant sound.";
                break;
            case 0:
                options = new String[][] {
                    {"Which word tells where? The cat is under the chair.", "under", "cat"},
                    {"Which word tells where? A bird sits on the fence.", "on", "bird"},
                    {"Which word tells where? The ball is beside the box.", "beside", "ball"}
                };
                hint = "Look for the word that tells the position of one thing compared with another.";
                break;
            case 1:
                options = new String[][] {
                    {"Who performs the action? Ava carries a bag.", "Ava", "a bag"},
                    {"What performs the action? The dog chases a ball.", "The dog", "a ball"},
                    {"Who performs the action? The children paint a fence.", "The children", "a fence"}
                };
                hint = "Find who or what does the action in this sentence.";
                break;
            case 2:
                options = new String[][] {
                    {"Which sentence tells what will happen?", "Tomorrow, we will visit the park.", "Yesterday, we visited the park."},
                    {"Which sentence tells what will happen?", "Soon, the bus will arrive.", "The bus arrived earlier."},
                    {"Which sentence tells what will happen?", "Next week, I will plant seeds.", "Last week, I planted seeds."}
                };
                hint = "Will plus a verb can tell about a future action.";
                break;
            case 3:
                options = new String[][] {
                    {"Choose the correct comparison of two objects.", "This rope is longer than that rope.", "This rope is more longer than that rope."},
                    {"Choose the correct comparison of two people.", "Ava is taller than Ben.", "Ava is more taller than Ben."},
                    {"Choose the correct comparison of two puzzles.", "This puzzle is harder than that puzzle.", "This puzzle is more harder than that puzzle."}
                };
                hint = "For these short adjectives, use the -er form without adding more.";
                break;
            case 4:
                options = new String[][] {
                    {"Choose the sentence with correctly marked direct speech.", "Mia said, \"I found it.\"", "Mia said, \"I found it."},
                    {"Choose the sentence with correctly marked direct speech.", "Leo asked, \"Where is it?\"", "Leo asked, \"Where is it?"},
                    {"Choose the sentence with correctly marked direct speech.", "Ava said, \"We are ready.\"", "Ava said, \"We are ready."}
                };
                hint = "Use opening and closing quotation marks around a speaker's exact words.";
                break;
            case 5:
                options = new String[][] {
                    {"Choose the pronoun: The artist ___ painted the mural smiled.", "who", "whom"},
                    {"Choose the pronoun: The child ___ won the race waved.", "who", "whom"},
                    {"Choose the pronoun: The teacher ___ wrote the song sang it.", "who", "whom"}
                };
                hint = "Use who when the pronoun performs the action in its clause.";
                break;
            default:
                options = new String[][] {
                    {"Choose the correctly formed perfect tense.", "She has written three poems.", "She has wrote three poems."},
                    {"Choose the correctly formed perfect tense.", "They had eaten before the trip.", "They had ate before the trip."},
                    {"Choose the correctly formed perfect tense.", "We have chosen a team name.", "We have chose a team name."}
                };
                hint = "Use has, have, or had with the past participle, such as written, eaten, or chosen.";
                break;
        }
        // Each row is prompt, correct answer and distractor, and variant 0..2 picks the row.
        final String[] selected = options[variant];
        return twoChoice(selected[0], selected[1], selected[2], hint, random);
    }

    /**
     * Makes a three-choice numeric question with distinct options near the answer.
     */
    private static JSONObject numberQuestion(String prompt, int answer, int span, String hint,
            Random random) throws JSONException {
        // A set, so a drawn value equal to the answer or to an earlier draw adds nothing.
        Set<Integer> values = new HashSet<>();
        values.add(answer);
        int guard = 0;
        // Up to 30 draws try to add two distractors within span*3, and at least 2, of the answer.
        // With answer 7 and span 2 each offset is 1..6, so the options lie in 1..13.
        while (values.size() < 3 && guard++ < 30) {
            final int delta = random.nextInt(Math.max(2, span * 3)) + 1;
            final int option = random.nextBoolean() ? answer + delta : answer - delta;
            // A negative option is kept only when the answer itself is negative, so non-negative
            // answers never show negative choices; answer 0 with span 1 can only add 1, 2 or 3.
            if (answer < 0 || option >= 0) {
                values.add(option);
            }
        }
        // If the draws fell short, answer+1, answer+2 and so on fill in. Values already present
        // are ignored and extra keeps rising, so this loop always ends with exactly three values.
        int extra = 1;
        while (values.size() < 3) {
            values.add(answer + extra++);
        }

        List<String> options = new ArrayList<>();
        for (int value : values) {
            options.add(Integer.toString(value));
        }
        // HashSet order is not random, so the strings are shuffled before indexOf finds where the
        // answer ended up.
        Collections.shuffle(options, random);
        return question(prompt, jsonArray(options), options.indexOf(Integer.toString(answer)), hint);
    }

    private static JSONObject twoChoice(String prompt, String correct, String wrong, String hint,
            Random random) throws JSONException {
        List<String> options = new ArrayList<>();
        options.add(correct);
        options.add(wrong);
        // The shuffle decides whether the correct option sits at index 0 or 1, and indexOf records
        // where it landed.
        Collections.shuffle(options, random);
        return question(prompt, jsonArray(options), options.indexOf(correct), hint);
    }

    /**
     * Copies the list into a new JSONArray in the same order, keeping the shuffle.
     */
    private static JSONArray jsonArray(List<String> values) {
        JSONArray result = new JSONArray();
        for (String value : values) {
            result.put(value);
        }
        return result;
    }

    /**
     * Builds the object every generator returns. prompt, choices and correct are read back later
     * by mathSignature and by gradeGrammar's signature check.
     */
    private static JSONObject question(String prompt, JSONArray choices, int correct, String hint)
            throws JSONException {
        return new JSONObject()
            .put("prompt", prompt)
            .put("choices", choices)
            .put("correct", correct)
            .put("hint", hint);
    }

    private static int clamp(int value, int minimum, int maximum) {
        // clamp(12, 3, 10) is 10 and clamp(-1, 0, 2) is 0; if minimum exceeded maximum, minimum
        // would win.
        return Math.max(minimum, Math.min(maximum, value));
    }
}
