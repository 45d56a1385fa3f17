package com.clover.android.sdk;

public final class R {
    public static final class style {
        public static final int DialogThemeNoWindow = 0x7f0b007e;
        public static final int Instructions = 0x7f0b007f;
        public static final int ReturnToMerchantInstructions = 0x7f0b0080;
        public static final int ReturnToMerchantTitle = 0x7f0b0081;
        public static final int RotateToCustomer = 0x7f0b0082;
        public static final int RotateToMerchant = 0x7f0b0083;
    }
    public static final class string {
        
        public static final int permission_pop_cash_drawer=0x7f07001d;
        public static final int permission_pop_cash_drawer_new=0x7f07001e;
        public static final int returnToMerchant=0x7f07000f;
        public static final int returnToMerchantFontFamily=0x7f070011;
        public static final int returnToMerchantPaymentSuccessful=0x7f070010;
        public static final int returnToMerchantTitle=0x7f070013;
        public static final int rotateInstructions=0x7f070014;
        public static final int title_activity_account_chooser=0x7f070015;

        public static final int backToRegisterDescription = 0x7f070012;
    }
    public static final class layout {

       public static final int return_to_merchant_dialog_fragment = 0x7f030020;
       public static final int rotate_to_customer_dialog_fragment = 0x7f030021;
       public static final int rotate_to_merchant_dialog_fragment = 0x7f030022;
        

    }

    public static final class id {

       public static final int instruction = 0x7f0d0059;
       public static final int mainLayout = 0x7f0d0058;
       public static final int rotateInstructions = 0x7f0d005a;
       public static final int title = 0x7f0d002a;
    }
    public static final class drawable {

        public static final int return_to_merchant = 0x7f02003c;
        /** Drawable for rotating from customer to merchant. */
        public static final int rotate_customer_to_merchant = 0x7f02003d;
        /** Drawable for rotating from merchant to customer. */
        public static final int rotate_merchant_to_customer = 0x7f02003e;
    }
    public static final class dimen {
        
        public static final int return_to_merchant_icon_margin_left = 0x7f0a000b;
        public static final int return_to_merchant_instr_text_size = 0x7f0a000c;
        public static final int return_to_merchant_title_margin_bottom = 0x7f0a000d;
        public static final int return_to_merchant_title_margin_top = 0x7f0a000e;
        public static final int return_to_merchant_title_text_size = 0x7f0a000f;
    }
    public static final class color {
        
        public static final int background_return_to_merchant = 0x7f0c0000;
        public static final int return_to_merchant_text = 0x7f0c0001;
    }
    public static final class bool {
        
        public static final int return_to_merchant_all_caps = 0x7f090003;
        public static final int return_to_merchant_single_line = 0x7f090004;
    }
    public static final class attr {

        public static final int rotateToMerchantDialogTheme = 0x7f010003;
    }
}
