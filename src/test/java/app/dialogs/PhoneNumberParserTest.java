/*
 * Checks that extractPhoneNumbers puts the mobile number first and any other number second, with
 * null in second place when there is none.
 */
package app.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PhoneNumberParserTest {

    @Test
    public void sharedTextGivesTheMobileAndTheOtherNumber() {
        assertArrayEquals(new String[] {"0933123456", "500"},
                PhoneNumberParser.extractPhoneNumbers("حول 500 وحدة الى 0933123456 شكرا"));
        assertArrayEquals(new String[] {"0944111222", null},
                PhoneNumberParser.extractPhoneNumbers("الرقم 0944111222"));
    }

    @Test
    public void textWithoutAMobileGivesNull() {
        // Neither number here is taken as the mobile, so the whole result is null, not a
        // half-filled array.
        assertNull(PhoneNumberParser.extractPhoneNumbers("رصيد 1500 و 0812345678"));
    }
}
