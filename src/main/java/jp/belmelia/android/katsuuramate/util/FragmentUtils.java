package jp.belmelia.android.katsuuramate.util;

/**
 * Fragment-wide switches.
 */
public class FragmentUtils {

	/**
	 * While true, the fragments' onCreateAnimation returns a zero-duration animation, so back
	 * stack pops done in a batch (tab changes, returning to a list) show no transition. Callers
	 * set it just before popping and reset it right after.
	 */
	public static boolean sDisableFragmentAnimations = false;
}
