/*
 * Each test walks one user job end to end through AppDriver, which starts MainActivity, answers
 * the Google sign-in request and opens every screen the app starts. JUnit builds a new JobsTest
 * for each test, so the AppDriver field's init runs first each time: it signs out, empties the
 * database tree and clears the static StorageData and SearchActivity lists. Assertions check both
 * what the screens show (rows, titles, dialogs, toasts) and what was written to the tree, read
 * back through app.value. User nodes are keyed by FireBaseDataSetter.md5 of the email, which is
 * why the ann field is computed that way.
 */
package com.torlevio.admin.fridge_5

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.widget.CheckBox
import android.widget.ListView
import android.preference.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import com.torlevio.admin.fridge_5.activity.BracketActivity
import com.torlevio.admin.fridge_5.activity.ContainerActivity
import com.torlevio.admin.fridge_5.activity.ItemActivity
import com.torlevio.admin.fridge_5.activity.MainActivity
import com.torlevio.admin.fridge_5.activity.PropertiesActivity
import com.torlevio.admin.fridge_5.activity.StoragesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One test a job, each driven through the app's own screens from its launcher. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * A new driver per test instance means every test starts signed out, on an empty tree and with
     * no leftover screens.
     */
    private val app = AppDriver()
    /**
     * The Users paths checked below use this hash of Ann's email as their key.
     */
    private val ann = FireBaseDataSetter.md5("ann@example.com")

    @Test
    fun signInOpensTheStoragesScreenAsTheChosenAccount() {
        app.signIn("uid-ann", "ann@example.com", "Ann")
        app.expectScreen(StoragesActivity::class.java)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals(listOf("uid-ann", "ann@example.com", "Ann"), listOf(user.uid, user.email, user.displayName))
        // The user's Uid node maps the signed-in uid to "1".
        assertEquals(mapOf("uid-ann" to "1"), app.value("Users/$ann/Uid"))
    }

    @Test
    fun maintenanceNoticeClosesTheApp() {
        app.signIn()
        // Writing the Maintenance node from outside while signed in makes the open screen show the
        // notice.
        app.db.child("Maintenance").setValue("Back at ten")
        app.idle()
        assertEquals(listOf("Maintenance", "Back at ten", "OK"), AppDriver.texts(app.dialog.window!!.decorView).filter { it.isNotEmpty() })
        // The screen is recreated before OK is pressed, so the latest dialog is the one that the
        // recreated screen shows, and OK on it must still finish the activity.
        app.rotate()
        app.yes()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun firstStorageIsAskedForWrittenAndOpened() {
        app.signIn()
        // With the name still empty, OK keeps the dialog open and puts the error on the focused
        // field.
        app.yes()
        assertEquals("The name can't be empty", (app.dialog.currentFocus as android.widget.EditText).error)
        app.typeInDialog("Home")
        app.yes()
        app.follow()
        app.expectScreen(ContainerActivity::class.java)
        assertEquals("Home", app.activity.title)
        val key = StorageData.activeKey!!
        assertEquals(mapOf(key to "Home"), app.value("Users/$ann/Storages"))
        assertEquals("Home", app.value("Datas/$key/Storage/name"))
        // The creator is written as "Owner" under all three level nodes, Read, Write and Owner.
        for (level in listOf("Read", "Write", "Owner")) assertEquals(mapOf("uid-ann" to "Owner"), app.value("Datas/$key/$level"))
    }

    @Test
    fun storageIsChosenFromTheListAndKeptAsDefault() {
        app.createStorage("Home")
        app.menu(R.id.storages)
        app.follow()
        // On the storages screen, the negative button asks for the name of a new storage instead
        // of choosing one.
        app.press(BUTTON_NEGATIVE)
        app.typeInDialog("Cellar")
        app.yes()
        assertEquals("Cellar", app.follow().title)
        app.menu(R.id.storages)
        app.follow()
        val list = app.dialog.findViewById<ListView>(R.id.levels_list)
        assertEquals(listOf("Home", "Cellar"), (0 until list.count).map { list.getItemAtPosition(it) })
        app.yes()
        // OK with nothing chosen only shows the toast and leaves the dialog open.
        assertEquals("Choose a storage", app.toast)
        val again = app.dialog.findViewById<ListView>(R.id.levels_list)
        // Position 1 is "Cellar", following the list order checked above.
        again.performItemClick(again.getChildAt(1), 1, 1)
        // Ticking keep before OK stores the choice under DefaultName, so a later start skips the
        // choice.
        app.dialog.findViewById<CheckBox>(R.id.levels_keep).isChecked = true
        app.yes()
        assertEquals("Cellar", app.follow().title)
        assertEquals("Cellar", PreferenceManager.getDefaultSharedPreferences(app.activity).getString("DefaultName", null))
        // Started again from the sign-in screen, one follow reaches the storages screen and the
        // next opens Cellar without any dialog being answered.
        app.start(android.content.Intent(app.activity, MainActivity::class.java))
        app.follow()
        assertEquals("Cellar", app.follow().title)
    }

    @Test
    fun containersAreListedRenamedDeletedAndOpened() {
        app.createStorage()
        // Each name missing from a spinner is made through its "Add" entry, so these calls create
        // both containers and their shelves.
        app.addItem("Fridge", "Top", "Milk")
        app.addItem("Freezer", "Drawer", "Peas")
        assertEquals(listOf("Fridge", "Freezer"), app.rows())
        // A long tap opens the rename dialog; on the second row, the negative button and then a
        // confirmation delete it.
        app.tapRow(0, long = true)
        app.typeInDialog("Big fridge")
        app.yes()
        app.tapRow(1, long = true)
        app.press(BUTTON_NEGATIVE)
        app.yes()
        assertEquals(listOf("Big fridge"), app.rows())
        // storage.items lists the container names, so the tree behind the screen matches the rows.
        assertEquals(listOf("Big fridge"), StorageData.storage.items)
        app.tapRow(0)
        app.follow()
        app.expectScreen(BracketActivity::class.java)
        assertEquals("Big fridge", app.activity.title)
    }

    @Test
    fun shelvesAreListedRenamedDeletedAndOpened() {
        app.createStorage()
        app.addItem("Fridge", "Top", "Milk")
        app.tapRow(0)
        app.follow()
        // With null, the container spinner keeps what the dialog sets on this shelves screen.
        app.addItem(null, "Door", "Juice")
        assertEquals(listOf("Top", "Door"), app.rows())
        app.tapRow(0, long = true)
        app.typeInDialog("Upper")
        app.yes()
        app.tapRow(1, long = true)
        app.press(BUTTON_NEGATIVE)
        app.yes()
        assertEquals(listOf("Upper"), app.rows())
        app.tapRow(0)
        app.follow()
        app.expectScreen(ItemActivity::class.java)
        // A row joins its text views with " | ": name, category, amount and unit joined by a space
        // (one space when both are empty), and two empty fields, giving "Milk |  |   |  | ".
        assertEquals(listOf("Milk |  |   |  | "), app.rows())
    }

    @Test
    fun itemsAreListedAddedModifiedMovedDeletedAndSorted() {
        app.createStorage()
        app.addItem("Fridge", "Top", "Milk", "Dairy", "2", "l")
        app.addItem("Fridge", "Door", "Juice")
        app.tapRow(0)
        app.follow()
        app.tapRow(0)
        app.follow()
        // Both places null: the new item goes to the shelf whose screen is open.
        app.addItem(null, null, "Butter", null, "1", "pcs")
        assertEquals(listOf("Milk | Dairy | 2 l |  | ", "Butter |  | 1 pcs |  | "), app.rows())
        app.tapRow(0)
        // Tapping a row opens the modify dialog; only the amount is changed, from 2 to 3.
        app.fillItem(app.dialog, null, null, null, null, "3", null)
        app.yes()
        // Name descending puts Milk before Butter, which is the order the assertion expects.
        app.menu(R.id.namedesc)
        assertEquals(listOf("Milk | Dairy | 3 l |  | ", "Butter |  | 1 pcs |  | "), app.rows())
        app.tapRow(1)
        // Moving Butter to Door takes it off this shelf's list, leaving Milk alone.
        app.fillItem(app.dialog, null, "Door", null, null, null, null)
        app.yes()
        assertEquals(listOf("Milk"), app.rows().map { it.substringBefore(" |") })
        app.tapRow(0)
        app.press(BUTTON_NEGATIVE)
        app.yes()
        assertEquals(emptyList<String>(), app.rows())
        // brackets[1] of Fridge is Door: Juice was there first, and Butter was appended by the
        // move.
        assertEquals(listOf("Juice", "Butter"), StorageData.storage.containers[0].brackets[1].items.map { it.name })
    }

    @Test
    fun itemDialogMakesContainersShelvesCategoriesAndDates() {
        app.createStorage()
        app.addItem("Fridge", "Top", "Milk", "Dairy")
        app.click(R.id.btnAdd)
        val item = app.dialog
        // with no container chosen, the shelves' "Add" entry goes back to "nothing"
        val shelves = item.findViewById<android.widget.Spinner>(R.id.spBracket)
        // Index 1 is the "Add" entry; with no container chosen, it falls back to the empty entry.
        shelves.setSelection(1)
        app.idle()
        assertEquals("", shelves.selectedItem)
        app.choose(item, R.id.spContainer, "Fridge")
        // Three shelf entries once Fridge is chosen: the empty one, "Add" and "Top".
        assertEquals(3, shelves.count)
        val name = item.findViewById<android.widget.AutoCompleteTextView>(R.id.etItem)
        // The name field suggests names of items already stored.
        assertEquals("Milk", name.adapter.getItem(0))
        app.fillItem(item, "Pantry", "Shelf", "Rice", "Grains", "1", "kg")
        assertEquals(listOf("", "Add", "Fridge", "Pantry"), adapterItems(item, R.id.spContainer))
        // Counts: containers "", "Add", Fridge, Pantry; shelves "", "Add", Shelf; categories "",
        // "Add", Dairy, Grains.
        assertEquals(listOf(4, 3, 4), listOf(R.id.spContainer, R.id.spBracket, R.id.spCategorie).map { item.findViewById<android.widget.Spinner>(it).count })
        assertEquals("Shelf", item.findViewById<android.widget.Spinner>(R.id.spBracket).selectedItem)
        assertEquals("Grains", item.findViewById<android.widget.Spinner>(R.id.spCategorie).selectedItem)
        item.findViewById<android.view.View>(R.id.txtExpire).performClick()
        app.idle()
        (app.dialog as android.app.DatePickerDialog).updateDate(2027, 0, 31)
        app.yes()
        // The dialog getter now returns the date picker, so the item dialog is pressed by
        // reference.
        app.press(item, android.content.DialogInterface.BUTTON_POSITIVE)
        // containers[1] is Pantry, the second container made; added stays empty because no added
        // date was picked.
        val rice = StorageData.storage.containers[1].brackets[0].items[0]
        assertEquals(listOf("Rice", "Grains", "1", "kg", "", "2027.1.31."),
            listOf(rice.name, rice.category, rice.amount, rice.unit, rice.added, rice.expire))
        assertEquals(listOf("Dairy", "Grains"), app.value("Datas/${StorageData.activeKey}/Categories"))
    }

    @Test
    fun categoriesAreAddedRenamedAndDeleted() {
        app.createStorage()
        app.menu(R.id.categories)
        app.follow()
        for (name in listOf("Dairy", "Fruit")) {
            app.click(R.id.btnAdd)
            app.typeInDialog(name)
            app.yes()
        }
        app.tapRow(0)
        // The neutral button leaves row 0 as it was, so the next tap renames the same category.
        app.press(BUTTON_NEUTRAL)
        app.tapRow(0)
        app.typeInDialog("Milk products")
        app.yes()
        app.tapRow(1, long = true)
        app.press(BUTTON_NEGATIVE)
        app.yes()
        assertEquals(listOf("Milk products"), app.rows())
        assertEquals(listOf("Milk products"), app.value("Datas/${StorageData.activeKey}/Categories"))
    }

    @Test
    fun searchShowsMatchesWithTheirPlaceAndTheyCanBeChanged() {
        app.createStorage()
        app.addItem("Fridge", "Top", "Milk", "Dairy", "2", "l")
        app.addItem("Pantry", "Shelf", "Rice", null, "1", "kg")
        app.addItem("Fridge", "Door", "Oat milk")
        app.menu(R.id.search)
        app.follow()
        // "MIL" in upper case still finds Milk and Oat milk, so matching ignores case.
        app.type(R.id.etItem, "MIL")
        // Clicked without idling, so the progress dialog is still the latest one when checked.
        app.activity.findViewById<android.view.View>(R.id.btnSearch).performClick()
        assertEquals("Searching…", AppDriver.texts(app.dialog.window!!.decorView).last())
        // The search runs off the main thread, so the results screen is waited for by polling.
        app.awaitStart()
        assertEquals(listOf("Milk | Dairy | 2 l |  |  | Fridge - Top", "Oat milk |  |   |  |  | Fridge - Door"), app.rows())
        // Name descending puts Oat milk first, so row 1 is Milk, which gets amount 5, and row 0
        // (Oat milk) is deleted.
        app.menu(R.id.namedesc)
        app.tapRow(1)
        app.fillItem(app.dialog, null, null, null, null, "5", null)
        app.yes()
        app.tapRow(0)
        app.press(BUTTON_NEGATIVE)
        app.yes()
        assertEquals(listOf("Milk | Dairy | 5 l |  |  | Fridge - Top"), app.rows())
        assertEquals("5", StorageData.storage.containers[0].brackets[0].items.single().amount)
        // Deleting the last item of Door leaves the shelf itself in place, empty.
        assertEquals(listOf("Door"), StorageData.storage.containers[0].brackets.filter { it.items.isEmpty() }.map { it.name })
    }

    @Test
    fun storageIsSharedByEmailChangedRemovedAndDeleted() {
        // Bob signs in once so his user node exists, then signs out so the storage below is made
        // by Ann.
        app.signIn("uid-bob", "bob@example.com", "Bob")
        FirebaseAuth.getInstance().signOut()
        app.createStorage("Home")
        val key = StorageData.activeKey!!
        app.menu(R.id.properties)
        app.follow()
        app.click(R.id.btnShare)
        app.type(R.id.etEmail, "carol@example.com")
        app.inDialog<android.view.View>(R.id.btnShare).performClick()
        app.idle()
        // An email with no user node gives this toast and shares nothing.
        assertEquals("Nobody is registered with this email", app.toast)
        app.type(R.id.etEmail, "bob@example.com")
        app.type(R.id.etName, "Bob")
        app.inDialog<android.view.View>(R.id.chWrite).performClick()
        app.inDialog<android.view.View>(R.id.btnShare).performClick()
        app.idle()
        // Rows show the stored name, which for the creator is "Owner"; Bob, shared with write,
        // appears only in the write list.
        assertEquals(listOf(listOf("Owner"), listOf("Bob"), emptyList()), levels())
        // Sharing also lists the storage under the invitee's own Storages node.
        assertEquals(mapOf(key to "Home"), app.value("Users/${FireBaseDataSetter.md5("bob@example.com")}/Storages"))
        // Carol signing up after the dialog has closed is not shared anything
        app.db.child("Users/${FireBaseDataSetter.md5("carol@example.com")}/Uid/uid-carol").setValue("1")
        app.idle()
        assertEquals(listOf(listOf("Owner"), listOf("Bob"), emptyList()), levels())
        // nor does a static field keep the properties screen
        assertFalse(PropertiesActivity.context is android.app.Activity)
        // Tapping Bob in the write list opens his share with write checked; the negative button
        // removes his share.
        app.tapRow(0, R.id.recyclerViewWrite)
        assertTrue(app.inDialog<CheckBox>(R.id.chWrite).isChecked)
        app.press(BUTTON_NEGATIVE)
        assertEquals(listOf(listOf("Owner"), emptyList(), emptyList()), levels())
        app.click(R.id.btnDelete)
        app.yes()
        app.follow()
        app.expectScreen(StoragesActivity::class.java)
        assertNull(app.value("Datas/$key/Storage"))
        // Deleting the storage also clears it from the owner's Storages node.
        assertNull(app.value("Users/$ann/Storages"))
    }

    @Test
    fun storagesCanBeSwitchedAndLogoutReturnsToSignIn() {
        app.createStorage("Home")
        app.menu(R.id.storages)
        app.follow()
        app.expectScreen(StoragesActivity::class.java)
        // Each storageKeys entry holds the storage name at index 1.
        assertEquals(listOf("Home"), StorageData.storageKeys.map { it[1] })
        app.yes()
        app.follow()
        app.menu(R.id.logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        app.follow()
        app.expectScreen(MainActivity::class.java)
        var error: String? = null
        // Signed out, a write to Datas is refused by the database, and the completion listener
        // gets that error.
        app.db.child("Datas").setValue("x") { e, _ -> error = e.toString() }
        app.idle()
        assertEquals("DatabaseError: Permission denied", error)
        // the first sign-in screen took its listener with it, so one storages screen opens
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Started intents are cleared so that the check below counts only the screens this sign-in
        // starts.
        started.clearNextStartedActivities()
        app.signIn(fresh = false)
        app.expectScreen(StoragesActivity::class.java)
        // Nothing else was started, so only one storages screen followed the sign-in.
        assertNull(started.nextStartedActivity)
    }

    /**
     * Lists in the order owner, write, read, the order the assertions above use.
     */
    private fun levels() = listOf(R.id.recyclerViewOwner, R.id.recyclerViewWrite, R.id.recyclerViewRead).map { app.rows(it) }

    /**
     * Reads the spinner's adapter entries in order, including the empty and "Add" entries.
     */
    private fun adapterItems(dialog: android.app.Dialog, id: Int): List<Any?> {
        val adapter = dialog.findViewById<android.widget.Spinner>(id).adapter
        return (0 until adapter.count).map { adapter.getItem(it) }
    }
}
