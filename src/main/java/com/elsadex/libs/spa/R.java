package com.elsadex.libs.spa;

public final class R {

    public static final class anim {
    }

    public static final class array {
        public static final int res_7f0b0001 = 2131427329;
    }

    public static final class attr {
    }

    public static final class bool {
    }

    public static final class color {
        public static final int dialog_color = 2131755180;
    }

    public static final class dimen {
    }

    public static final class drawable {
        public static final int res_7f020204 = 2130838020;
        public static final int res_7f020364 = 2130838372;
        public static final int res_7f020401 = 2130838529;
        public static final int add_more_image = 0x7f020500;
        public static final int image_fallback = 0x7f020501;
        public static final int image_placeholder = 0x7f020502;
    }

    public static final class id {
        public static final int res_7f11010e = 2131820814;
        public static final int res_7f110256 = 2131821142;
        public static final int res_7f110520 = 2131821856;
        public static final int res_7f1100f4 = 2131820788;
        public static final int image_view = 0x7f110500;
        public static final int tray_image = 0x7f110501;
    }

    public static final class integer {
    }

    public static final class layout {
        public static final int res_7f040025 = 2130968613;
        public static final int res_7f040096 = 2130968726;
        public static final int image_tray_item = 0x7f040500;
    }

    public static final class menu {
        public static final int res_7f13002f = 2131951663;
    }

    public static final class string {
        public static final int res_7f0a0387 = 2131362695;
        public static final int res_7f0a03c1 = 2131362753;
        public static final int res_7f0a0423 = 2131362851;
        public static final int res_7f0a0427 = 2131362855;
        public static final int res_7f0a051a = 2131363098;
        public static final int res_7f0a051d = 2131363101;
        public static final int res_7f0a0577 = 2131363191;
        public static final int res_7f0a05b6 = 2131363254;
        public static final int res_7f0a05c9 = 2131363273;
        public static final int res_7f0a05ca = 2131363274;
        public static final int res_7f0a05cb = 2131363275;
        public static final int res_7f0a0630 = 2131363376;
        public static final int res_7f0a0633 = 2131363379;
        public static final int res_7f0a0634 = 2131363380;
        public static final int no_network_message = 2131363381;
        public static final int res_7f0a0636 = 2131363382;
        public static final int res_7f0a0640 = 2131363392;
        public static final int res_7f0a0641 = 2131363393;
        public static final int res_7f0a065c = 2131363420;
        public static final int paypal_checkout_text = 2131363437;
        public static final int res_7f0a06bd = 2131363517;
        public static final int res_7f0a076f = 2131363695;
        public static final int res_7f0a07fd = 2131363837;
        public static final int res_7f0a081f = 2131363871;
        public static final int res_7f0a084e = 2131363918;
        public static final int res_7f0a084f = 2131363919;
        public static final int res_7f0a0858 = 2131363928;
        public static final int res_7f0a0859 = 2131363929;
        public static final int res_7f0a0891 = 2131363985;
        public static final int res_7f0a093c = 2131364156;
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int[] attrs_7f01000c_29 = {2130771980, 2130772033, 2130772040, 2130772041, 2130772042, 2130772043,
                2130772044, 2130772045, 2130772046, 2130772047, 2130772048, 2130772049, 2130772050, 2130772051,
                2130772052, 2130772053, 2130772054, 2130772055, 2130772056, 2130772057, 2130772058, 2130772059,
                2130772060, 2130772061, 2130772062, 2130772063, 2130772064, 2130772065, 2130772144};
        public static final int[] attrs_010100b3_1 = {16842931};
        public static final int[] attrs_0101013f_1 = {16843071};
        public static final int[] attrs_empty = new int[0];
        public static final int[] attrs_7f01000c_6 = {2130771980, 2130772043, 2130772044, 2130772048, 2130772050, 2130772066};
        public static final int[] attrs_7f010063_2 = {2130772067, 2130772068};
        public static final int[] attrs_010100f2_7 = {16842994, 2130772072, 2130772073, 2130772074, 2130772075, 2130772076, 2130772077};
        public static final int[] attrs_01010119_4 = {16843033, 2130772084, 2130772085, 2130772086};
        public static final int[] attrs_01010142_4 = {16843074, 2130772087, 2130772088, 2130772089};
        public static final int[] attrs_01010034_7 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        public static final int[] attrs_01010034_8 = {16842804, 2130772090, 2130772091, 2130772092, 2130772093, 2130772094, 2130772095,
                2130772096};
        public static final int[] attrs_01010057_119 = {16842839, 16842926, 2130772097, 2130772098, 2130772099, 2130772100, 2130772101,
                2130772102, 2130772103, 2130772104, 2130772105, 2130772106, 2130772107, 2130772108, 2130772109,
                2130772110, 2130772111, 2130772112, 2130772113, 2130772114, 2130772115, 2130772116, 2130772117,
                2130772118, 2130772119, 2130772120, 2130772121, 2130772122, 2130772123, 2130772124, 2130772125,
                2130772126, 2130772127, 2130772128, 2130772129, 2130772130, 2130772131, 2130772132, 2130772133,
                2130772134, 2130772135, 2130772136, 2130772137, 2130772138, 2130772139, 2130772140, 2130772141,
                2130772142, 2130772143, 2130772144, 2130772145, 2130772146, 2130772147, 2130772148, 2130772149,
                2130772150, 2130772151, 2130772152, 2130772153, 2130772154, 2130772155, 2130772156, 2130772157,
                2130772158, 2130772159, 2130772160, 2130772161, 2130772162, 2130772163, 2130772164, 2130772165,
                2130772166, 2130772167, 2130772168, 2130772169, 2130772170, 2130772171, 2130772172, 2130772173,
                2130772174, 2130772175, 2130772176, 2130772177, 2130772178, 2130772179, 2130772180, 2130772181,
                2130772182, 2130772183, 2130772184, 2130772185, 2130772186, 2130772187, 2130772188, 2130772189,
                2130772190, 2130772191, 2130772192, 2130772193, 2130772194, 2130772195, 2130772196, 2130772197,
                2130772198, 2130772199, 2130772200, 2130772201, 2130772202, 2130772203, 2130772204, 2130772205,
                2130772206, 2130772207, 2130772208, 2130772209, 2130772210, 2130772211, 2130772212, 2130772213};
        public static final int[] attrs_7f0100fa_1 = {2130772218};
        public static final int[] attrs_010101a5_3 = {16843173, 16843551, 2130772265};
        public static final int[] attrs_01010107_3 = {16843015, 2130772266, 2130772267};
        public static final int[] attrs_7f010160_8 = {2130772320, 2130772321, 2130772322, 2130772323, 2130772324, 2130772325,
                2130772326, 2130772327};
        public static final int[] attrs_010100af_9 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130772047, 2130772351,
                2130772352, 2130772353};
        public static final int[] attrs_010100b3_4 = {16842931, 16842996, 16842997, 16843137};
        public static final int[] attrs_010102ac_2 = {16843436, 16843437};
        public static final int[] attrs_7f010185_1 = {2130772357};
        public static final int[] attrs_01010121_6 = {16843041, 2130772358, 2130772359, 2130772360, 2130772361, 2130772362};
        public static final int[] attrs_0101000e_6 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        public static final int[] attrs_01010002_23 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
                16843234, 16843235, 16843236, 16843237, 16843375, 2130772368, 2130772369, 2130772370, 2130772371,
                2130772372, 2130772373, 2130772374, 2130772375, 2130772376, 2130772377};
        public static final int[] attrs_010100ae_9 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130772378,
                2130772379};
        public static final int[] attrs_01010176_3 = {16843126, 16843465, 2130772399};
        public static final int[] attrs_7f0101b0_1 = {2130772400};
        public static final int[] attrs_010100c4_11 = {16842948, 16842993, 2130772425, 2130772426, 2130772427, 2130772428, 2130772429,
                2130772430, 2130772431, 2130772432, 2130772433};
        public static final int[] attrs_010100da_17 = {16842970, 16843039, 16843296, 16843364, 2130772439, 2130772440, 2130772441,
                2130772442, 2130772443, 2130772444, 2130772445, 2130772446, 2130772447, 2130772448, 2130772449,
                2130772450, 2130772451};
        public static final int[] attrs_010100b2_5 = {16842930, 16843126, 16843131, 16843362, 2130772065};
        public static final int[] attrs_01010124_14 = {16843044, 16843045, 16843074, 2130772472, 2130772473, 2130772474, 2130772475,
                2130772476, 2130772477, 2130772478, 2130772479, 2130772480, 2130772481, 2130772482};
        public static final int[] attrs_01010095_13 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                16843107, 16843108, 16843692, 2130772090, 2130772096};
        public static final int[] attrs_010100af_29 = {16842927, 16843072, 2130772033, 2130772042, 2130772046, 2130772058, 2130772059,
                2130772060, 2130772061, 2130772062, 2130772063, 2130772065, 2130772561, 2130772562, 2130772563,
                2130772564, 2130772565, 2130772566, 2130772567, 2130772568, 2130772569, 2130772570, 2130772571,
                2130772572, 2130772573, 2130772574, 2130772575, 2130772576, 2130772577};
        public static final int[] attrs_01010000_5 = {16842752, 16842970, 2130772582, 2130772583, 2130772584};
        public static final int[] attrs_010100d4_3 = {16842964, 2130772585, 2130772586};
        public static final int[] attrs_010100d0_3 = {16842960, 16842994, 16842995};
    }
}
