/*
 * Tests the rules that the user jobs depend on: how items and search results sort, how containers
 * and shelves merge by name, how share levels imply each other, who may delete or share, how
 * search filters match, how screens behave before the first snapshot and what a cancelled sign-in
 * leaves. Many tests build a storage through the screens, then overwrite shelf item lists in
 * StorageData directly and push them with StorageData.update, so the rows come from the four fixed
 * items with known dates and amounts. Sharing tests sign Bob and Carol in once so their user nodes
 * exist, sign out, and let Ann create and own "Home".
 */
package com.torlevio.admin.fridge_5

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.torlevio.admin.fridge_5.activity.BracketActivity
import com.torlevio.admin.fridge_5.activity.ItemActivity
import com.torlevio.admin.fridge_5.activity.SearchActivity
import com.torlevio.admin.fridge_5.activity.StoragesActivity
import com.torlevio.admin.fridge_5.adapter.DataAdapter
import com.torlevio.admin.fridge_5.model.Bracket
import com.torlevio.admin.fridge_5.model.Container
import com.torlevio.admin.fridge_5.model.Item
import com.torlevio.admin.fridge_5.model.Storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit makes a new instance per test, so the driver's reset runs before each one.
     */
    private val app = AppDriver()

    // name, category, amount, unit, added, expire
    private val banana = Item("banana", "Fruit", "10", "pcs", "2026.2.1.", "")
    /**
     * Between them the four items have an empty amount, an empty added date, an empty expire date,
     * a decimal amount, and dates where text order and date order differ.
     */
    private val apple = Item("Apple", "Fruit", "", "", "2026.1.31.", "2026.4.1.")
    private val cherry = Item("cherry", "Fruit", "9", "pcs", "", "2026.3.31.")
    private val date = Item("date", "Dried", "1.5", "kg", "2025.12.31.", "2026.12.31.")

    /** A storage with one shelf holding the four items above, its items screen open. */
    private fun openItems() {
        // The "first" item only makes the container and shelf; it is replaced by the four items
        // below.
        app.createStorage()
        app.addItem("Fridge", "Top", "first")
        StorageData.activeContainer.brackets[0].items = arrayListOf(banana, apple, cherry, date)
        // StorageData.update writes the changed storage out, and the screens list what it holds.
        StorageData.update(app.activity)
        app.tapRow(0)
        app.follow()
        app.tapRow(0)
        app.follow()
    }

    /**
     * Takes the text before the first " |", which is the item name.
     */
    private fun names() = app.rows().map { it.substringBefore(" |") }

    @Test
    fun itemsSortWithEmptyValuesFirstDatesAsDatesAmountsAsNumbers() {
        openItems()
        app.menu(R.id.nameasc)
        assertEquals(listOf("Apple", "banana", "cherry", "date"), names())
        app.menu(R.id.addedasc)
        // Empty added comes first: cherry, then date 2025.12.31, Apple 2026.1.31, banana 2026.2.1.
        assertEquals(listOf("cherry", "date", "Apple", "banana"), names())
        app.menu(R.id.amountasc)
        // Amounts as numbers: Apple empty, then 1.5, 9 and 10; as text, "10" would sort before
        // "9".
        assertEquals(listOf("Apple", "date", "cherry", "banana"), names())
        app.menu(R.id.expireasc)
        // Expire as dates: banana empty, then 2026.3.31, 2026.4.1, 2026.12.31; as text,
        // "2026.12.31." would come before "2026.3.31.".
        assertEquals(listOf("banana", "cherry", "Apple", "date"), names())
        app.menu(R.id.expiredesc)
        // Descending reverses the order, so the empty expire date comes last.
        assertEquals(listOf("date", "Apple", "cherry", "banana"), names())
    }

    @Test
    fun resultsSortTogetherWithTheirPlaces() {
        app.createStorage()
        app.addItem("Fridge", "Top", "first")
        app.addItem("Pantry", "Shelf", "second")
        StorageData.storage.containers[0].brackets[0].items = arrayListOf(banana, cherry)
        StorageData.storage.containers[1].brackets[0].items = arrayListOf(apple, date)
        StorageData.update(app.activity)
        app.idle()
        app.menu(R.id.search)
        app.follow()
        // An empty search matches every item in the storage.
        app.click(R.id.btnSearch)
        app.awaitStart()
        app.menu(R.id.addeddesc)
        // Added descending: banana 2026.2.1, Apple 2026.1.31, date 2025.12.31, then cherry with no
        // date.
        assertEquals(listOf("banana", "Apple", "date", "cherry"), names())
        // Each place moves with its item, so Apple and date keep Pantry - Shelf after sorting.
        assertEquals(listOf("Fridge - Top", "Pantry - Shelf", "Pantry - Shelf", "Fridge - Top"), app.rows().map { it.substringAfterLast("| ") })
        app.menu(R.id.amountasc)
        assertEquals(listOf("Apple", "date", "cherry", "banana"), names())
    }

    @Test
    fun addingMergesContainersAndShelvesByName() {
        fun one(container: String, shelf: String, item: Item) = Container(container).apply { add(Bracket(shelf).apply { add(item) }) }
        val storage = Storage("Home")
        storage.add(one("Fridge", "Top", banana))
        storage.add(one("Fridge", "Top", apple))
        storage.add(one("Fridge", "Door", cherry))
        storage.add(one("Pantry", "Top", date))
        // Two Fridge containers became one, with Top and Door as its shelves.
        assertEquals(listOf("Fridge", "Pantry"), storage.items)
        assertEquals(listOf("Top", "Door"), storage.containers[0].items)
        // The two Top shelves in Fridge merged, keeping the items in the order added.
        assertEquals(listOf(banana, apple), storage.containers[0].brackets[0].items)
        // Pantry's Top is a separate shelf, since shelves merge only inside the same container.
        assertEquals(listOf(date), storage.getContainerByName("Pantry")!!.brackets[0].items)
    }

    /** Bob and Carol have signed in once; Ann owns "Home" and has its properties open. */
    private fun openProperties() {
        app.signIn("uid-bob", "bob@example.com", "Bob")
        app.signIn("uid-carol", "carol@example.com", "Carol")
        FirebaseAuth.getInstance().signOut()
        app.createStorage("Home")
        app.menu(R.id.properties)
        app.follow()
    }

    /**
     * Returns the chip states read before the share button is pressed, showing how the clicks
     * changed them.
     */
    private fun share(email: String, name: String, vararg chips: Int): List<Boolean> {
        app.click(R.id.btnShare)
        app.type(R.id.etEmail, email)
        app.type(R.id.etName, name)
        for (chip in chips) app.inDialog<View>(chip).performClick()
        val checked = chipStates()
        app.inDialog<View>(R.id.btnShare).performClick()
        app.idle()
        return checked
    }

    /**
     * Order is read, write, owner.
     */
    private fun chipStates() = listOf(R.id.chRead, R.id.chWrite, R.id.chOwner).map { app.inDialog<CheckBox>(it).isChecked }

    /**
     * Order is owner, write, read.
     */
    private fun levels() = listOf(R.id.recyclerViewOwner, R.id.recyclerViewWrite, R.id.recyclerViewRead).map { app.rows(it) }

    @Test
    fun sharingLevelsImplyTheLowerOnesAndEachUserIsListedOnceAtTheHighest() {
        openProperties()
        // read cannot be unchecked; owner checks write and read; write cannot be dropped under owner
        assertEquals(listOf(true, true, true), share("bob@example.com", "Bob", R.id.chRead, R.id.chOwner, R.id.chWrite))
        // With no chip clicked, a share is read only.
        assertEquals(listOf(true, false, false), share("carol@example.com", "Carol"))
        val key = StorageData.activeKey
        assertEquals(mapOf("uid-ann" to "Owner", "uid-bob" to "Bob"), app.value("Datas/$key/Owner"))
        // The Read node lists every user with access, owners included, while each screen list
        // shows a user once at the highest level.
        assertEquals(mapOf("uid-ann" to "Owner", "uid-bob" to "Bob", "uid-carol" to "Carol"), app.value("Datas/$key/Read"))
        assertEquals(listOf(listOf("Owner", "Bob"), emptyList(), listOf("Carol")), levels())
        // the update dialog starts at the user's level; dropping write under owner leaves read only
        app.tapRow(1, R.id.recyclerViewOwner)
        assertEquals(listOf(true, true, true), chipStates())
        // Unchecking write under owner clears owner as well, leaving read only.
        app.inDialog<View>(R.id.chWrite).performClick()
        assertEquals(listOf(true, false, false), chipStates())
        app.type(R.id.etName, "Bob")
        app.yes()
        assertEquals(listOf(listOf("Owner"), emptyList(), listOf("Bob", "Carol")), levels())
        // write implies read; unchecking read clears everything, which removes the share
        app.tapRow(1, R.id.recyclerViewRead)
        app.inDialog<View>(R.id.chWrite).performClick()
        app.type(R.id.etName, "Carol")
        app.yes()
        assertEquals(listOf(listOf("Owner"), listOf("Carol"), listOf("Bob")), levels())
        // Row 0 of the read list is now Bob; unchecking read clears all chips, and OK removes his
        // share.
        app.tapRow(0, R.id.recyclerViewRead)
        app.inDialog<View>(R.id.chRead).performClick()
        assertEquals(listOf(false, false, false), chipStates())
        app.yes()
        assertEquals(listOf(listOf("Owner"), listOf("Carol"), emptyList()), levels())
        assertEquals(mapOf(key to "Home"), app.value("Users/${FireBaseDataSetter.md5("ann@example.com")}/Storages"))
    }

    @Test
    fun aReaderSeesOnlyWhatWasSharedAndCanQuitIt() {
        openProperties()
        share("bob@example.com", "Bob")
        val home = StorageData.activeKey
        app.signIn("uid-bob", "bob@example.com", "Bob")
        // Bob's choice dialog lists only the storage shared with him.
        val list = app.dialog.findViewById<ListView>(R.id.levels_list)
        assertEquals(listOf("Home"), (0 until list.count).map { list.getItemAtPosition(it) })
        app.yes()
        assertEquals("Home", app.follow().title)
        app.menu(R.id.properties)
        app.follow()
        // Quitting removes Bob from Read and the storage from his Storages node, while the storage
        // itself remains.
        app.click(R.id.btnQuit)
        app.yes()
        app.follow()
        app.expectScreen(StoragesActivity::class.java)
        assertNull(app.value("Datas/$home/Read/uid-bob"))
        assertNull(app.value("Users/${FireBaseDataSetter.md5("bob@example.com")}/Storages"))
        assertEquals("Home", app.value("Datas/$home/Storage/name"))
    }

    @Test
    fun onlyAnOwnerMayDeleteOrShareTheStorage() {
        openProperties()
        share("bob@example.com", "Bob")
        share("carol@example.com", "Carol", R.id.chWrite)
        val home = StorageData.activeKey
        fun openAs(id: String, email: String) {
            app.signIn(id, email, id)
            app.yes()
            app.follow()
            app.menu(R.id.properties)
            app.follow()
        }
        openAs("uid-bob", "bob@example.com")
        app.click(R.id.btnDelete)
        app.yes()
        // Bob reads only, so delete is refused with a toast and the storage name remains.
        assertEquals("You have no permission for this", app.toast)
        assertEquals("Home", app.value("Datas/$home/Storage/name"))
        openAs("uid-carol", "carol@example.com")
        // Carol can write but is not an owner, so sharing with owner level is refused and Owner
        // keeps only Ann.
        share("bob@example.com", "Bob", R.id.chOwner)
        assertEquals("You have no permission for this", app.toast)
        assertEquals(mapOf("uid-ann" to "Owner"), app.value("Datas/$home/Owner"))
        assertEquals(mapOf("uid-ann" to "Owner", "uid-carol" to "Carol"), app.value("Datas/$home/Write"))
    }

    @Test
    fun storagesWhoseReadNoLongerListsTheUserAreDropped() {
        openProperties()
        share("bob@example.com", "Bob")
        // The negative button takes Bob out of the share, yet his Storages node still lists Home
        // until he signs in.
        app.tapRow(0, R.id.recyclerViewRead)
        app.press(BUTTON_NEGATIVE)
        assertEquals(mapOf(StorageData.activeKey to "Home"), app.value("Users/${FireBaseDataSetter.md5("bob@example.com")}/Storages"))
        app.signIn("uid-bob", "bob@example.com", "Bob")
        // His sign-in drops the entry because Read no longer lists him.
        assertNull(app.value("Users/${FireBaseDataSetter.md5("bob@example.com")}/Storages"))
        // with none left, the storage that Bob names opens
        app.typeInDialog("Own")
        app.yes()
        assertEquals("Own", app.follow().title)
    }

    @Test
    fun searchFiltersByPlaceCategoryUnitAndAmountIgnoringCaseAndTakeAllForAny() {
        app.createStorage()
        app.addItem("Fridge", "Top", "first", "Fruit")
        app.addItem("Fridge", "Door", "second")
        app.addItem("Pantry", "Shelf", "third")
        StorageData.storage.containers[0].brackets[0].items = arrayListOf(banana)
        StorageData.storage.containers[0].brackets[1].items = arrayListOf(cherry)
        StorageData.storage.containers[1].brackets[0].items = arrayListOf(apple, date)
        StorageData.update(app.activity)
        app.idle()
        app.menu(R.id.search)
        app.follow()
        // Spinner position 0 means all; container 1 is Fridge and 2 is Pantry; in Fridge, shelf 1
        // is Top and 2 is Door. A null shelf leaves that spinner as the container change set it.
        // Each search goes back to the search screen.
        fun search(container: Int = 0, shelf: Int? = 0, category: Int = 0, amount: String = "", unit: String = ""): List<String> {
            app.activity.findViewById<Spinner>(R.id.spContainer).setSelection(container)
            app.idle()
            shelf?.let { app.activity.findViewById<Spinner>(R.id.spBracket).setSelection(it) }
            app.activity.findViewById<Spinner>(R.id.spCategory).setSelection(category)
            app.type(R.id.etAmount, amount)
            app.type(R.id.etUnit, unit)
            app.click(R.id.btnSearch)
            app.awaitStart()
            return names().also { app.back() }
        }
        assertEquals(listOf("banana", "cherry", "Apple", "date"), search())
        assertEquals(listOf("banana", "cherry"), search(container = 1))
        // Shelf 2 of Fridge is Door, where only cherry lies.
        assertEquals(listOf("cherry"), search(container = 1, shelf = 2))
        // another container starts its shelves from "all", though it has fewer of them
        assertEquals(listOf("Apple", "date"), search(container = 2, shelf = null))
        // Category 1 is Fruit, the only category made; date is Dried, so it drops out.
        assertEquals(listOf("banana", "cherry", "Apple"), search(category = 1))
        // "PC" matches the unit "pcs" of banana and cherry, ignoring case.
        assertEquals(listOf("banana", "cherry"), search(unit = "PC"))
        // ".5" matches date's "1.5" as part of the amount.
        assertEquals(listOf("date"), search(amount = ".5"))
    }

    @Test
    fun shelvesAndItemsScreensShowAndTapTheirOwnRowsBeforeTheFirstSnapshot() {
        app.createStorage()
        app.addItem("Fridge", "Top", "Milk")
        app.tapRow(0)
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // created only: the storage's first snapshot has not come yet
        val shelves = Robolectric.buildActivity(BracketActivity::class.java, started.peekNextStartedActivity()).create().get()
        assertEquals("Top", (shelves.findViewById<RecyclerView>(R.id.recyclerView).adapter as DataAdapter).getItem(0))
        app.follow()
        app.tapRow(0)
        // Tapping row 0 on a created-only items screen has to complete without throwing for the
        // test to pass.
        Robolectric.buildActivity(ItemActivity::class.java, started.peekNextStartedActivity()).create().get().onItemClick(null, 0)
    }

    @Test
    fun anItemChangedOrRenamedElsewhereLeavesTheOthersInPlace() {
        openItems()
        // an item changed elsewhere while its dialog is open is not found: deleting or editing it removes no other
        fun changeElsewhere(index: Int) {
            // Writes a new amount for the item at this index straight into the tree, as another
            // device would.
            app.db.child("Datas/${StorageData.activeKey}/Storage/containers/0/brackets/0/items/$index/amount").setValue("7")
            app.idle()
        }
        app.tapRow(3)
        // The deleted item now differs from the dialog's copy, so no item is removed.
        changeElsewhere(3)
        app.press(BUTTON_NEGATIVE)
        app.yes()
        app.tapRow(2)
        changeElsewhere(2)
        // The edited cherry is not found either: the dialog's version is added at the end and the
        // changed one stays.
        app.yes()
        assertEquals(listOf("banana", "Apple", "cherry", "date", "cherry"), names())
        // results: the shelf is sought in the first container of that name
        app.back()
        app.back()
        app.addItem("Freezer", "Drawer", "Peas")
        // Renaming Freezer to "Fridge" leaves two containers with that name.
        app.tapRow(1, long = true)
        app.typeInDialog("Fridge")
        app.yes()
        app.menu(R.id.search)
        app.follow()
        app.type(R.id.etItem, "peas")
        app.click(R.id.btnSearch)
        app.awaitStart()
        app.tapRow(0)
        app.press(BUTTON_NEGATIVE)
        app.yes()
        // Deleting Peas from the results looks in the first Fridge, so its five items are all
        // still there.
        assertEquals(5, StorageData.storage.containers[0].brackets[0].items.size)
    }

    @Test
    fun md5IsAlwaysThirtyTwoHexDigits() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", FireBaseDataSetter.md5("a"))
        // Both md5 helpers give the same 32-digit lowercase hex result for the same input.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", HotStockViewModel.md5("a"))
    }

    @Test
    fun cancelledGoogleChoiceStaysOnTheSignInScreen() {
        val request = app.tapSignIn()
        // A cancelled result carries no account.
        shadowOf(app.activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        app.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(app.activity.isFinishing)
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.sign_in_button).visibility)
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Only the Google sign-in request was started, so no other screen followed the cancel.
        assertEquals(listOf(GoogleSignIn.ACTION_SIGN_IN), generateSequence { started.nextStartedActivity }.map { it.action }.toList())
    }

    @Test
    fun modifyDialogPickersOpenOnTheStoredDate() {
        openItems()
        app.menu(R.id.nameasc)
        app.tapRow(0)
        val item = app.dialog
        // Three shelf entries: the empty one, "Add" and Top.
        assertEquals(3, item.findViewById<Spinner>(R.id.spBracket).count)
        item.findViewById<View>(R.id.txtAdd).performClick()
        app.idle()
        val picker = (app.dialog as DatePickerDialog).datePicker
        // "2026.1.31." opens as year 2026, month 0, day 31, since the picker's months are
        // zero-based.
        assertEquals(listOf(2026, 0, 31), listOf(picker.year, picker.month, picker.dayOfMonth))
        app.press(BUTTON_NEGATIVE)
        item.findViewById<View>(R.id.txtExpire).performClick()
        app.idle()
        val expire = (app.dialog as DatePickerDialog).datePicker
        // "2026.4.1." opens as month 3; confirming it with positive stores the same text again.
        assertEquals(listOf(2026, 3, 1), listOf(expire.year, expire.month, expire.dayOfMonth))
        app.press(BUTTON_POSITIVE)
        app.press(item, BUTTON_POSITIVE)
        assertEquals("2026.4.1.", StorageData.activeBracket.items.first { it.name == "Apple" }.expire)
        // Editing from the items screen adds nothing to the search results.
        assertTrue(SearchActivity.result.isEmpty())
    }
}
