/*
 * Checks the pure rules in Validation and UpdateChecker, with no site involved.
 */
package com.welderel.radio.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidationTest {
    @Test
    fun formsReportTheirFirstFault() {
        // Each form check returns its faults in order, and first() is the one the form would show.
        assertEquals("Enter a username.", Validation.registration("", "a@b.co", "password1", "password1").first())
        assertEquals("Enter a valid email address.", Validation.profile("aisyah", "aisyah@nowhere").first())
        assertEquals("Password must be at least 8 characters.", Validation.registration("aisyah", "a@b.co", "short", "short").first())
        assertEquals("Passwords do not match.", Validation.password("old-pass", "new-pass-1", "new-pass-2").first())
        // A blank current password is reported even when both new passwords match.
        assertEquals("Enter your current password.", Validation.password("", "new-pass-1", "new-pass-1").first())
        assertEquals("Enter a subject.", Validation.contact("Ben", "ben@radio.example", " ", "Hello").first())
        assertTrue(Validation.registration("aisyah", "a@b.co", "password1", "password1").isEmpty())
        // Spaces around an address do not make it invalid.
        assertTrue(Validation.isEmail(" ben@radio.example "))
        assertFalse(Validation.isEmail("ben radio.example"))
    }

    @Test
    fun onlyAHigherVersionCodeIsNewer() {
        // The first argument is the version code that is compared against.
        val remote = RemoteVersion(19, "2.9.0", "http://127.0.0.1/radio.apk", "")
        assertTrue(UpdateChecker.isNewer(remote, 18))
        assertFalse(UpdateChecker.isNewer(remote, 19))
        // A missing remote version never counts as newer.
        assertFalse(UpdateChecker.isNewer(null, 18))
    }
}
