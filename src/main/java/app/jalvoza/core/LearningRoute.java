/*
 * Clamps grade to -1..6 and folds grade, level and stage into a pack capped at 26, which non-math
 * keys split into base-3 digits: grade 2, level 1, stage 0 gives pack 10 and key
 * progress.1.<subject>.0.1.
 */
package app.jalvoza.core;

/** Maps grade, level and stage to learning packs and content keys. */
public final class LearningRoute {
    private LearningRoute() {}

    public static int grade(int grade) { return Math.max(-1, Math.min(6, grade)); }

    public static int pack(int grade, int level, int stage) {
        return Math.min(26, (grade(grade) + 1) * 3 + level + stage);
    }

    public static String contentKey(String subject, int grade, int level, int stage) {
        if ("Math".equals(subject)) return "gradeMath." + grade(grade) + "." + level + "." + stage;
        int pack = pack(grade, level, stage);
        return "progress." + (pack / 9) + "." + subject + "." + ((pack / 3) % 3) + "." + (pack % 3);
    }

    public static int next(int level, int stage) { return level * 3 + stage + 1; }
}
