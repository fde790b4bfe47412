package flipboard.bottomsheet;

public final class R {

    private R() {

    }

    public static final class bool {

        public static int bottomsheet_is_tablet = 2131034114;

        private bool() {

        }

    }

    public static final class dimen {

        public static int bottomsheet_default_sheet_width = 2131165302;

        private dimen() {

        }

    }
}
