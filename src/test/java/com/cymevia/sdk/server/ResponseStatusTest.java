/*
 * Builds ResponseStatus from raw JSON text. It checks that success is read as a boolean and
 * error_code as a string, and that a null, non-boolean or unparsable reply counts as unsuccessful.
 */
package com.cymevia.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseStatusTest {

    @Test
    public void parsesSuccessAndErrorCode() {
        ResponseStatus ok = new ResponseStatus("{\"success\":true}");
        assertTrue(ok.getIsSuccessful());
        // A reply without error_code is expected to give null, not an empty string.
        assertNull(ok.getErrorCode());

        ResponseStatus failed = new ResponseStatus("{\"success\":false,\"error_code\":\"E42\"}");
        assertFalse(failed.getIsSuccessful());
        assertEquals("E42", failed.getErrorCode());
    }

    @Test
    public void missingNullOrMalformedStatusIsUnsuccessful() {
        assertFalse(new ResponseStatus("{\"success\":null}").getIsSuccessful());
        assertFalse(new ResponseStatus("not json").getIsSuccessful());
        assertFalse(new ResponseStatus((String) null).getIsSuccessful());
    }
}
