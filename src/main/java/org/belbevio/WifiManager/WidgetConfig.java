/*
 * Holds the static resource tables that app widgets are drawn from. Each WidgetTheme bundles the
 * off and on button drawables, a five-step signal icon strip, and the tether and best-network
 * icons. Each WidgetVariant ties one layout to a theme, a flags value and one of the eight-step
 * background arrays declared at the bottom. Variants hold the theme and the background array by
 * reference, so several variants share one theme object and one array. Nothing here computes
 * anything; callers pick a variant and index into its arrays.
 */
package org.belbevio.WifiManager;

public class WidgetConfig {
    /**
     * A visual theme made of per-state button drawables plus the icon sets shared by every variant
     * that names it.
     */
    public enum WidgetTheme {
        /**
         * Legacy passes 0 for both the tether and best icons, so it supplies no resource for
         * either and code showing those icons gets 0 from this theme.
         */
        Legacy(
                R.drawable.bt_widget_off_normal, R.drawable.bt_widget_off_pressed,
                R.drawable.bt_widget_off,
                R.drawable.bt_widget_on_normal, R.drawable.bt_widget_on_pressed,
                R.drawable.bt_widget_on, new int[] {
                R.drawable.widget_signal_none,
                R.drawable.widget_signal_1,
                R.drawable.widget_signal_2,
                R.drawable.widget_signal_3,
                R.drawable.widget_signal_4
        },
                0, 0),

        /**
         * Holo_Light and Holo_Dark pass identical button and signal drawables; they differ only in
         * the tether and best icons at the end.
         */
        Holo_Light(
                R.drawable.holo_off_normal, R.drawable.holo_off_pressed,
                R.drawable.holo_off_selector,
                R.drawable.holo_on_normal, R.drawable.holo_off_pressed,
                R.drawable.holo_on_selector, new int[] {
                R.drawable.holo_widget_signal_none,
                R.drawable.holo_widget_signal_1,
                R.drawable.holo_widget_signal_2,
                R.drawable.holo_widget_signal_3,
                R.drawable.holo_widget_signal_4
        },
                R.drawable.holo_light_tether_icon,
                R.drawable.holo_light_best_icon),

        Holo_Dark(
                R.drawable.holo_off_normal, R.drawable.holo_off_pressed,
                R.drawable.holo_off_selector,
                R.drawable.holo_on_normal, R.drawable.holo_off_pressed,
                R.drawable.holo_on_selector, new int[] {
                R.drawable.holo_widget_signal_none,
                R.drawable.holo_widget_signal_1,
                R.drawable.holo_widget_signal_2,
                R.drawable.holo_widget_signal_3,
                R.drawable.holo_widget_signal_4
        },
                R.drawable.holo_dark_tether_icon,
                R.drawable.holo_dark_best_icon),

        /**
         * The two Material themes each have their own light or dark drawable for every slot,
         * unlike the two Holo themes.
         */
        Material_Light(
                R.drawable.btn_mat_light_off_normal, R.drawable.btn_mat_light_off_pressed,
                R.drawable.btn_mat_light_off,
                R.drawable.btn_mat_light_on_normal, R.drawable.btn_mat_light_on_pressed,
                R.drawable.btn_mat_light_on, new int[] {
                R.drawable.signal_mat_light_0,
                R.drawable.signal_mat_light_1,
                R.drawable.signal_mat_light_2,
                R.drawable.signal_mat_light_3,
                R.drawable.signal_mat_light_4
            },
                R.drawable.mat_light_tether_icon,
                R.drawable.mat_light_best_icon),

        Material_Dark(
                R.drawable.btn_mat_dark_off_normal, R.drawable.btn_mat_dark_off_pressed,
                R.drawable.btn_mat_dark_off,
                R.drawable.btn_mat_dark_on_normal, R.drawable.btn_mat_dark_on_pressed,
                R.drawable.btn_mat_dark_on, new int[] {
                R.drawable.signal_mat_dark_0,
                R.drawable.signal_mat_dark_1,
                R.drawable.signal_mat_dark_2,
                R.drawable.signal_mat_dark_3,
                R.drawable.signal_mat_dark_4
            },
                R.drawable.mat_dark_tether_icon,
                R.drawable.mat_dark_best_icon);

        /**
         * Off-state button drawables in the order normal, pressed, selector, matching the first
         * three constructor arguments.
         */
        public int offNormalRes;
        public int offPressedRes;
        public int offSelectorRes;
        /**
         * On-state button drawables, in the same order as the off set.
         */
        public int onNormalRes;
        public int onPressedRes;
        public int onSelectorRes;
        /**
         * Five icons, from the signal_none image at index 0 to level 4 at index 4; an index
         * outside 0..4 throws ArrayIndexOutOfBoundsException.
         */
        public int[] signalIcons;
        /**
         * Zero in Legacy, a drawable id in every other theme; bestIcon follows the same rule.
         */
        public int tetherIcon;
        public int bestIcon;

        /**
         * Stores the arguments as given; the signal array is kept by reference, so every variant
         * using this theme reads the same array.
         */
        WidgetTheme(
                int offNormalRes, int offPressedRes, int offSelectorRes,
                int onNormalRes, int onPressedRes, int onSelectorRes,
                int[] signalIcons,
                int tetherIcon,
                int bestIcon)
        {
            this.offNormalRes = offNormalRes;
            this.offPressedRes = offPressedRes;
            this.offSelectorRes = offSelectorRes;
            this.onNormalRes = onNormalRes;
            this.onPressedRes = onPressedRes;
            this.onSelectorRes = onSelectorRes;
            this.signalIcons = signalIcons;
            this.tetherIcon = tetherIcon;
            this.bestIcon = bestIcon;
        }
    }

    /**
     * A concrete widget kind: the layout resource it uses, the theme that supplies its icons, a
     * flags value and the background array.
     */
    public enum WidgetVariant {
        /**
         * 4x1 and 3x1 share layout, theme, flags and backgrounds, so nothing in these fields tells
         * them apart; 2x1 uses the same layout with 0x4221 instead of 0x4111.
         */
        Material_Light_4x1(R.layout.widget_mat_light_234x1, WidgetTheme.Material_Light, 0x4111, WidgetConfig.appwidgetMatLightBackgrounds),
        Material_Light_3x1(R.layout.widget_mat_light_234x1, WidgetTheme.Material_Light, 0x4111, WidgetConfig.appwidgetMatLightBackgrounds),
        Material_Light_2x1(R.layout.widget_mat_light_234x1, WidgetTheme.Material_Light, 0x4221, WidgetConfig.appwidgetMatLightBackgrounds),

        /**
         * Every plain 1x1 variant carries 0x10000; the 2in1 forms carry 0x8000 here, 0x400 for the
         * tether variants and 0x800 for the best variants.
         */
        Material_Light_1x1(R.layout.widget_mat_light_1x1, WidgetTheme.Material_Light, 0x10000, WidgetConfig.appwidgetMatLightBackgrounds),
        Material_Light_1x1_2in1(R.layout.widget_mat_light_1x1, WidgetTheme.Material_Light, 0x8000, WidgetConfig.appwidgetMatLightBackgrounds),

        Material_Dark_4x1(R.layout.widget_mat_dark_234x1, WidgetTheme.Material_Dark, 0x4111, WidgetConfig.appwidgetMatDarkBackgrounds),
        Material_Dark_3x1(R.layout.widget_mat_dark_234x1, WidgetTheme.Material_Dark, 0x4111, WidgetConfig.appwidgetMatDarkBackgrounds),
        Material_Dark_2x1(R.layout.widget_mat_dark_234x1, WidgetTheme.Material_Dark, 0x4221, WidgetConfig.appwidgetMatDarkBackgrounds),

        Material_Dark_1x1(R.layout.widget_mat_dark_1x1, WidgetTheme.Material_Dark, 0x10000, WidgetConfig.appwidgetMatDarkBackgrounds),
        Material_Dark_1x1_2in1(R.layout.widget_mat_dark_1x1, WidgetTheme.Material_Dark, 0x8000, WidgetConfig.appwidgetMatDarkBackgrounds),

        /**
         * Tether and best variants of one shade share a simple layout, so only the flags set their
         * 2in1 forms apart (0x400 vs 0x800), and their plain 1x1 forms match in every field.
         */
        Material_Light_Tether_1x1(
                R.layout.widget_mat_light_simple_1x1, WidgetTheme.Material_Light, 0x10000, WidgetConfig.appwidgetMatLightBackgrounds),
        Material_Light_Tether_1x1_2in1(
                R.layout.widget_mat_light_simple_1x1, WidgetTheme.Material_Light, 0x400, WidgetConfig.appwidgetMatLightBackgrounds),

        Material_Dark_Tether_1x1(
                R.layout.widget_mat_dark_simple_1x1, WidgetTheme.Material_Dark, 0x10000, WidgetConfig.appwidgetMatDarkBackgrounds),
        Material_Dark_Tether_1x1_2in1(
                R.layout.widget_mat_dark_simple_1x1, WidgetTheme.Material_Dark, 0x400, WidgetConfig.appwidgetMatDarkBackgrounds),

        Material_Light_Best_1x1(
                R.layout.widget_mat_light_simple_1x1, WidgetTheme.Material_Light, 0x10000, WidgetConfig.appwidgetMatLightBackgrounds),
        Material_Light_Best_1x1_2in1(
                R.layout.widget_mat_light_simple_1x1, WidgetTheme.Material_Light, 0x800, WidgetConfig.appwidgetMatLightBackgrounds),

        Material_Dark_Best_1x1(
                R.layout.widget_mat_dark_simple_1x1, WidgetTheme.Material_Dark, 0x10000, WidgetConfig.appwidgetMatDarkBackgrounds),
        Material_Dark_Best_1x1_2in1(
                R.layout.widget_mat_dark_simple_1x1, WidgetTheme.Material_Dark, 0x800, WidgetConfig.appwidgetMatDarkBackgrounds),

        /**
         * Only the Material and Holo AP switchers use 0x100000; no other variant sets that value.
         */
        Material_Light_ApSwitcher(
                R.layout.widget_mat_light_apstate, WidgetTheme.Material_Light, 0x100000, WidgetConfig.appwidgetMatLightBackgrounds),
        Material_Dark_ApSwitcher(
                R.layout.widget_mat_dark_apstate, WidgetTheme.Material_Dark, 0x100000, WidgetConfig.appwidgetMatDarkBackgrounds),

        /**
         * Holo Light variants take appwidgetBackgrounds and Holo Dark ones
         * appwidgetDarkBackgrounds, mirroring the light/dark pairing of the Material variants.
         */
        Holo_Light_4x1(R.layout.holo_light_appwidget_234x1, WidgetTheme.Holo_Light, 0x4111, WidgetConfig.appwidgetBackgrounds),
        Holo_Light_3x1(R.layout.holo_light_appwidget_234x1, WidgetTheme.Holo_Light, 0x4111, WidgetConfig.appwidgetBackgrounds),
        Holo_Light_2x1(R.layout.holo_light_appwidget_234x1, WidgetTheme.Holo_Light, 0x4221, WidgetConfig.appwidgetBackgrounds),
        Holo_Light_1x1(R.layout.holo_light_appwidget_1x1, WidgetTheme.Holo_Light, 0x10000, WidgetConfig.appwidgetBackgrounds),
        Holo_Light_1x1_2in1(R.layout.holo_light_appwidget_1x1, WidgetTheme.Holo_Light, 0x8000, WidgetConfig.appwidgetBackgrounds),

        Holo_Dark_4x1(R.layout.holo_dark_appwidget_234x1, WidgetTheme.Holo_Dark, 0x4111, WidgetConfig.appwidgetDarkBackgrounds),
        Holo_Dark_3x1(R.layout.holo_dark_appwidget_234x1, WidgetTheme.Holo_Dark, 0x4111, WidgetConfig.appwidgetDarkBackgrounds),
        Holo_Dark_2x1(R.layout.holo_dark_appwidget_234x1, WidgetTheme.Holo_Dark, 0x4221, WidgetConfig.appwidgetDarkBackgrounds),
        Holo_Dark_1x1(R.layout.holo_dark_appwidget_1x1, WidgetTheme.Holo_Dark, 0x10000, WidgetConfig.appwidgetDarkBackgrounds),
        Holo_Dark_1x1_2in1(R.layout.holo_dark_appwidget_1x1, WidgetTheme.Holo_Dark, 0x8000, WidgetConfig.appwidgetDarkBackgrounds),

        Holo_Light_Tether_1x1(
                R.layout.holo_light_simple_widget_1x1, WidgetTheme.Holo_Light, 0x10000, WidgetConfig.appwidgetBackgrounds),
        Holo_Light_Tether_1x1_2in1(
                R.layout.holo_light_simple_widget_1x1, WidgetTheme.Holo_Light, 0x400, WidgetConfig.appwidgetBackgrounds),

        Holo_Dark_Tether_1x1(
                R.layout.holo_dark_simple_widget_1x1, WidgetTheme.Holo_Dark, 0x10000, WidgetConfig.appwidgetDarkBackgrounds),
        Holo_Dark_Tether_1x1_2in1(
                R.layout.holo_dark_simple_widget_1x1, WidgetTheme.Holo_Dark, 0x400, WidgetConfig.appwidgetDarkBackgrounds),

        Holo_Light_Best_1x1(
                R.layout.holo_light_simple_widget_1x1, WidgetTheme.Holo_Light, 0x10000, WidgetConfig.appwidgetBackgrounds),
        Holo_Light_Best_1x1_2in1(
                R.layout.holo_light_simple_widget_1x1, WidgetTheme.Holo_Light, 0x800, WidgetConfig.appwidgetBackgrounds),

        Holo_Dark_Best_1x1(
                R.layout.holo_dark_simple_widget_1x1, WidgetTheme.Holo_Dark, 0x10000, WidgetConfig.appwidgetDarkBackgrounds),
        Holo_Dark_Best_1x1_2in1(
                R.layout.holo_dark_simple_widget_1x1, WidgetTheme.Holo_Dark, 0x800, WidgetConfig.appwidgetDarkBackgrounds),

        /**
         * Legacy_ApSwitcher uses the Holo_Light theme rather than Legacy, with flags 0 and a null
         * background array, so any code indexing backgrounds must handle null for this variant.
         */
        Legacy_ApSwitcher(R.layout.apstate_widget, WidgetTheme.Holo_Light, 0x0, null),
        Holo_Light_ApSwitcher(R.layout.holo_light_apstate_widget, WidgetTheme.Holo_Light, 0x100000, WidgetConfig.appwidgetBackgrounds),
        Holo_Dark_ApSwitcher(R.layout.holo_dark_apstate_widget, WidgetTheme.Holo_Dark, 0x100000, WidgetConfig.appwidgetDarkBackgrounds);

        public int layoutRes;
        public WidgetTheme theme;
        public int flags;
        /**
         * One of the eight-entry arrays below, shared with the other variants of the same family,
         * or null for Legacy_ApSwitcher.
         */
        public int[] backgrounds;

        /**
         * Each constant above reads a WidgetConfig static array; that read triggers WidgetConfig's
         * class initialization first, so the arrays are already filled when stored here.
         */
        WidgetVariant(
                int layoutRes, WidgetTheme theme, int flags, int[] backgrounds
        ) {
            this.layoutRes = layoutRes;
            this.theme = theme;
            this.flags = flags;
            this.backgrounds = backgrounds;
        }
    }

    /**
     * Process-wide switch, false until some caller sets it; nothing in this file reads it.
     */
    public static boolean sUseMaterial = false;

    /**
     * Eight backgrounds indexed 0 to 7, one per al step in the names; the four appwidget arrays
     * below have the same eight-entry layout, so an index valid for one is valid for all.
     */
    static final int[] btWidgetBackgrounds = {
            R.drawable.bt_widget_bg_1_al0,
            R.drawable.bt_widget_bg_1_al1,
            R.drawable.bt_widget_bg_1_al2,
            R.drawable.bt_widget_bg_1_al3,
            R.drawable.bt_widget_bg_1_al4,
            R.drawable.bt_widget_bg_1_al5,
            R.drawable.bt_widget_bg_1_al6,
            R.drawable.bt_widget_bg_1_al7
    };

    /**
     * Used by every Holo Dark variant.
     */
    static final int[] appwidgetDarkBackgrounds = {
            R.drawable.appwidget_dark_bg_al0,
            R.drawable.appwidget_dark_bg_al1,
            R.drawable.appwidget_dark_bg_al2,
            R.drawable.appwidget_dark_bg_al3,
            R.drawable.appwidget_dark_bg_al4,
            R.drawable.appwidget_dark_bg_al5,
            R.drawable.appwidget_dark_bg_al6,
            R.drawable.appwidget_dark_bg_al7,
    };

    /**
     * Used by every Holo Light variant.
     */
    static final int[] appwidgetBackgrounds = {
            R.drawable.appwidget_bg_al0,
            R.drawable.appwidget_bg_al1,
            R.drawable.appwidget_bg_al2,
            R.drawable.appwidget_bg_al3,
            R.drawable.appwidget_bg_al4,
            R.drawable.appwidget_bg_al5,
            R.drawable.appwidget_bg_al6,
            R.drawable.appwidget_bg_al7,
    };

    /**
     * Used by every Material Dark variant.
     */
    static final int[] appwidgetMatDarkBackgrounds = {
            R.drawable.appwidget_bg_mat_dark_al0,
            R.drawable.appwidget_bg_mat_dark_al1,
            R.drawable.appwidget_bg_mat_dark_al2,
            R.drawable.appwidget_bg_mat_dark_al3,
            R.drawable.appwidget_bg_mat_dark_al4,
            R.drawable.appwidget_bg_mat_dark_al5,
            R.drawable.appwidget_bg_mat_dark_al6,
            R.drawable.appwidget_bg_mat_dark_al7,
    };

    /**
     * Used by every Material Light variant.
     */
    static final int[] appwidgetMatLightBackgrounds = {
            R.drawable.appwidget_bg_mat_light_al0,
            R.drawable.appwidget_bg_mat_light_al1,
            R.drawable.appwidget_bg_mat_light_al2,
            R.drawable.appwidget_bg_mat_light_al3,
            R.drawable.appwidget_bg_mat_light_al4,
            R.drawable.appwidget_bg_mat_light_al5,
            R.drawable.appwidget_bg_mat_light_al6,
            R.drawable.appwidget_bg_mat_light_al7,
    };
}
