package uk.dravifen.glucose.healthbridge

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import uk.dravifen.glucose.healthbridge.data.store.TokenStore

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {

    @Test
    fun saveStoresTrimmedCredentialsAndClearsTheSchemaBlock() {
        val screen = Screen()
        val store = TokenStore(screen.activity)
        store.saveSchemaBlocked(true)
        val dialog = screen.settings(AlertDialog.BUTTON_POSITIVE, "  my-id ", " my-secret  ")
        assertFalse(dialog.isShowing)
        assertEquals("Bridge token: configured", screen.text(R.id.tvToken))
        assertEquals("my-id", store.clientId())
        assertEquals("my-secret", store.clientSecret())
        assertFalse(store.schemaBlocked())
    }

    @Test
    fun aBlankFieldIsRefusedAndTheDialogStaysOpen() {
        val screen = Screen()
        val dialog = screen.settings(AlertDialog.BUTTON_POSITIVE, "my-id", "   ")
        assertTrue(dialog.isShowing)
        assertEquals("Both fields are required", ShadowToast.getTextOfLatestToast())
        assertNull(TokenStore(screen.activity).clientId())
        assertEquals("Bridge token: not configured", screen.text(R.id.tvToken))
    }

    @Test
    fun clearDropsTheCredentialsAndTheChangesTokenAndCancelOnlyCloses() {
        val screen = Screen()
        screen.settings(AlertDialog.BUTTON_POSITIVE, "my-id", "my-secret")
        val store = TokenStore(screen.activity)
        store.saveChangesToken("token-1")
        assertFalse(screen.settings(AlertDialog.BUTTON_NEGATIVE, "other", "other").isShowing)
        assertEquals("my-id", store.clientId())

        assertFalse(screen.settings(AlertDialog.BUTTON_NEUTRAL).isShowing)
        assertFalse(store.hasCredentials())
        assertNull(store.changesToken())
        assertEquals("Bridge token: not configured", screen.text(R.id.tvToken))
    }
}
