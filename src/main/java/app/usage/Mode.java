package app.usage;

import utils.OverlayAction;

/** 필드 없는 오버레이 값 두 개. */
public final class Mode extends OverlayAction {
    /**
     * Two distinct instances with no fields. Tell them apart by identity.
     */
    public static final Mode NONE = new Mode();
    public static final Mode ALL = new Mode();
}
