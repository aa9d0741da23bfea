/*
 * Halves the reward for each earlier completion, e.g. 600 seconds after 2 completions gives 150.
 */
package app.jalvoza.core;

/** Reward and mastery rules for completed learning sessions. */
public final class LearningProgress {
    private LearningProgress() {}

    public static long rewardSeconds(long fullSeconds, int completions) {
        if (fullSeconds < 0L || completions < 0) throw new IllegalArgumentException();
        // Java masks long shift counts to six bits, so 63 and above return 0 directly.
        return completions >= 63 ? 0L : fullSeconds >> completions;
    }

    public static boolean mastered(int correctFirstTry, int questionCount) {
        // Mastery needs at least four fifths first-try correct, compared in long arithmetic.
        return questionCount > 0 && correctFirstTry >= 0 && correctFirstTry <= questionCount
                && correctFirstTry * 5L >= questionCount * 4L;
    }
}
