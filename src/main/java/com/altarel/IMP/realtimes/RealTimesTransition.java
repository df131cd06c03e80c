package com.altarel.IMP.realtimes;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.realtimes.sdksupport.RealTimesTransitionProxy;

/**
 * The transitions supported by RealTimes.
 */
public enum RealTimesTransition {
	/**
	 * The no-argument constructor marks these three as not user-selectable and not premium.
	 */
	ALPHA_FADE_IN,
	ALPHA_FADE_OUT,
	PASS_THROUGH,
	/**
	 * The argument is the premium flag. Every constant built this way stays user-selectable.
	 */
	CUT(false),
	BLEND(false),
	SWIPE(false),
	BAR_SWIPE(true),
	SQUARES(true),
	FLASH(true),
	ACTION(true);

	/**	
	 * True if this transition is selectable by the user.
	 */
	private boolean mIsUserSelectable = true;
	
	/**
	 * True if this is a premium transition.
	 */
	private boolean mIsPremium = false;
	
	/**
	 * Field initializers run before this body, so mIsUserSelectable keeps its default of true.
	 */
	private RealTimesTransition(boolean isPremium) {
		mIsPremium = isPremium;
	}

	/**
	 * Field initializers run first, so this overrides the default true. mIsPremium stays false.
	 */
	private RealTimesTransition() {
		mIsUserSelectable = false;
	}

	/**
	 * @return Returns true if this transition is selectable by user.
	 */
	public final boolean isUserSelectable() {
		return mIsUserSelectable;
	}

	/**
	 * @return Returns true if this transition is premium and available for use.
	 */
	public final boolean isPremiumUnlocked() {
		// True only when the transition is premium and premium is enabled. A non-premium
		// transition returns false even when premium is enabled.
		return mIsPremium  // premium?
			&& ConfigManager2.getConfig().isPremiumEnabled();	// available for use?
	}

	/**
	 * @return Returns true for ALPHA_FADE_IN, ALPHA_FADE_OUT and PASS_THROUGH.
	 */
	public final boolean isAlphaFade() {
		return this == ALPHA_FADE_IN
                || this == ALPHA_FADE_OUT
                || this == PASS_THROUGH;
	}

	/**
	 * @return the simple transitions proxy for this transition
	 */
	public final RealTimesTransitionProxy toProxy() {
		// Must stay in step with fromProxy. Any constant without its own case maps to
		// PASS_THROUGH.
		switch (this) {
		case ACTION:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ACTION);

		case ALPHA_FADE_IN:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_IN);

		case ALPHA_FADE_OUT:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_OUT);

		case BAR_SWIPE:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BAR_SWIPE);

		case BLEND:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BLEND);

		case CUT:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.CUT);

		case FLASH:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.FLASH);

		case SQUARES:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SQUARES);

		case SWIPE:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SWIPE);

		case PASS_THROUGH:
		default:
			return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.PASS_THROUGH);
		}
	}

	/**
	 * Builds a RealTimesTransition from its proxy equivalent.
	 * 
	 * @return the RealTimesTransition that corresponds to this proxy, or PASS_THROUGH if null
	 */
	public static RealTimesTransition fromProxy(RealTimesTransitionProxy proxy) {
		// A null proxy and any proxy value without a case both yield PASS_THROUGH, so this never
		// returns null.
		if (proxy == null) {
			return PASS_THROUGH;
		} else {
			switch (proxy.getValue()) {
			case ACTION:
				return ACTION;

			case ALPHA_FADE_IN:
				return ALPHA_FADE_IN;

			case ALPHA_FADE_OUT:
				return ALPHA_FADE_OUT;

			case BAR_SWIPE:
				return BAR_SWIPE;

			case BLEND:
				return BLEND;

			case CUT:
				return CUT;

			case FLASH:
				return FLASH;

			case SQUARES:
				return SQUARES;

			case SWIPE:
				return SWIPE;

			case PASS_THROUGH:
			default:
				return PASS_THROUGH;
			}
		}
	}
}
