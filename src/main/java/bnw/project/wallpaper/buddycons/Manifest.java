package bnw.project.wallpaper.buddycons;

/* Automatically created file. DO NOT MODIFY */
public final class Manifest {

    /**
     * Permission name derived from the package; generated, so keep in sync.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="bnw.project.wallpaper.buddycons.permission.C2D_MESSAGE";
    }
}
