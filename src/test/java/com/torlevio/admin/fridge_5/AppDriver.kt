package com.torlevio.admin.fridge_5

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.torlevio.admin.fridge_5.activity.ContainerActivity
import com.torlevio.admin.fridge_5.activity.MainActivity
import com.torlevio.admin.fridge_5.activity.SearchActivity
import com.torlevio.admin.fridge_5.model.Storage
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Drives the app as a user would: starts MainActivity, follows each started activity (the one it
 * covers is stopped, or destroyed when it finished), presses dialog buttons and reads the screens.
 */
class AppDriver {
    private val stack = ArrayList<ActivityController<out Activity>>()
    val activity: Activity get() = stack.last().get()
    val db get() = FirebaseDatabase.getInstance().reference

    init {
        resetOutsideParts()
        StorageData.activeKey = null
        StorageData.activeName = null
        StorageData.categories = arrayListOf()
        StorageData.storage = Storage()
        StorageData.storageKeys = arrayListOf()
        SearchActivity.result.clear()
        SearchActivity.containerList.clear()
        SearchActivity.bracketList.clear()
    }

    /** Starts the app (unless fresh is false: then on the sign-in screen shown) and signs in with the account chosen here. */
    fun signIn(id: String = "uid-ann", email: String = "ann@example.com", name: String = "Ann", fresh: Boolean = true): Activity {
        val request = tapSignIn(fresh)
        // the application keeps the request too; taken off, awaitStart waits for the next screen's own start
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, GoogleSignIn.accountChosen(id, email, name))
        return follow()
    }

    /** Starts the app (unless fresh is false) and touches its Google sign-in button; returns the sign-in request. */
    fun tapSignIn(fresh: Boolean = true): org.robolectric.shadows.ShadowActivity.IntentForResult {
        if (fresh) start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        // the button that a user touches is the one inside SignInButton
        activity.findViewById<android.view.ViewGroup>(R.id.sign_in_button).getChildAt(0).performClick()
        return shadowOf(activity).nextStartedActivityForResult
    }

    /** Signs in as a new user and names the first storage in the dialog that asks for it. */
    fun createStorage(name: String = "Home", id: String = "uid-ann", email: String = "ann@example.com"): Activity {
        signIn(id, email, email.substringBefore('@'))
        typeInDialog(name)
        yes()
        return follow()
    }

    /** Fills the item dialog that the add button opens; a missing container, shelf or category is made through its "Add" entry. */
    fun addItem(container: String?, shelf: String?, name: String, category: String? = null, amount: String = "", unit: String = "") {
        click(R.id.btnAdd)
        val item = dialog
        fillItem(item, container, shelf, name, category, amount, unit)
        press(item, DialogInterface.BUTTON_POSITIVE)
    }

    fun fillItem(item: Dialog, container: String?, shelf: String?, name: String?, category: String?, amount: String?, unit: String?) {
        container?.let { choose(item, R.id.spContainer, it) }
        shelf?.let { choose(item, R.id.spBracket, it) }
        category?.let { choose(item, R.id.spCategorie, it) }
        name?.let { item.findViewById<TextView>(R.id.etItem).text = it }
        amount?.let { item.findViewById<TextView>(R.id.etAmount).text = it }
        unit?.let { item.findViewById<TextView>(R.id.etUnit).text = it }
    }

    fun choose(dialog: Dialog, spinnerId: Int, text: String) {
        val spinner = dialog.findViewById<android.widget.Spinner>(spinnerId)
        val index = (0 until spinner.adapter.count).firstOrNull { spinner.adapter.getItem(it) == text }
        spinner.setSelection(index ?: 1)
        idle()
        if (index == null) {
            typeInDialog(text)
            yes()
        }
    }

    fun typeInDialog(text: String) {
        fun find(view: View): TextView? = when (view) {
            is android.widget.EditText -> view
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(dialog.window!!.decorView)!!.text = text
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component?.className ?: throw AssertionError("not a screen: $intent")) as Class<Activity>
        stack.lastOrNull()?.let {
            if (it.get().isFinishing) stack.remove(it.pause().stop().destroy()) else it.pause().stop()
        }
        stack.add(Robolectric.buildActivity(type, intent).setup())
        idle()
        return activity
    }

    /** Turns the device: the screen on top is destroyed and made again from its saved state. */
    fun rotate() {
        stack.last().recreate()
        idle()
    }

    /** Leaves the screen with the back key and returns to the one below it. */
    fun back(): Activity {
        val top = stack.removeAt(stack.size - 1)
        top.get().onBackPressed()
        top.pause().stop().destroy()
        stack.last().restart().resume()
        idle()
        return activity
    }

    /** Waits for work off the main thread (the search) to start the next screen, and opens it. */
    fun awaitStart(): Activity {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        repeat(400) {
            ShadowLooper.idleMainLooper()
            application.peekNextStartedActivity()?.let { return follow() }
            Thread.sleep(25)
        }
        throw AssertionError("nothing was started")
    }

    /** Opens the activity that the app started last. */
    fun follow(): Activity {
        idle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("no activity was started from ${activity.javaClass.simpleName}")
        return start(intent)
    }

    fun idle() {
        repeat(3) {
            ShadowLooper.idleMainLooper()
            stack.lastOrNull()?.get()?.window?.decorView?.let { layout(it) }
            ShadowDialog.getLatestDialog()?.window?.decorView?.let { layout(it) }
        }
    }

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    fun list(id: Int = R.id.recyclerView): RecyclerView = activity.findViewById<RecyclerView>(id).also { layout(it) }

    fun rows(id: Int = R.id.recyclerView): List<String> {
        val list = list(id)
        return (0 until list.adapter!!.itemCount).map { texts(row(list, it)).joinToString(" | ") }
    }

    fun tapRow(position: Int, id: Int = R.id.recyclerView, long: Boolean = false) {
        val row = row(list(id), position)
        if (long) row.performLongClick() else row.performClick()
        idle()
    }

    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        layout(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    fun press(button: Int) = press(dialog, button)

    fun press(dialog: Dialog, button: Int) {
        when (dialog) {
            is AlertDialog -> dialog.getButton(button)
            else -> (dialog as android.app.AlertDialog).getButton(button)
        }.performClick()
        idle()
    }

    fun yes() = press(DialogInterface.BUTTON_POSITIVE)

    fun <T : View> inDialog(id: Int): T = dialog.findViewById(id)

    fun type(id: Int, text: String) {
        (dialog.findViewById<View>(id) ?: activity.findViewById(id)).let { (it as TextView).text = text }
    }

    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    fun value(path: String): Any? {
        var value: Any? = null
        db.child(path).addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(dataSnapshot: com.google.firebase.database.DataSnapshot) { value = dataSnapshot.value }
            override fun onCancelled(databaseError: com.google.firebase.database.DatabaseError) {}
        })
        idle()
        return value
    }

    fun expectScreen(type: Class<out Activity>) = assertEquals(type, activity.javaClass)

    companion object {
        fun layout(view: View) {
            val width = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY)
            val height = View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY)
            view.measure(width, height)
            view.layout(0, 0, 720, 1280)
        }

        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** The stand-ins keep their state in the process: sign out, drop old screens' listeners, clear the tree. */
        fun resetOutsideParts() {
            val auth = FirebaseAuth.getInstance()
            fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as MutableList<*>
            field(FirebaseDatabase.getInstance(), "registrations").clear()
            field(auth, "listeners").removeAll { !it!!.javaClass.name.startsWith("com.google.firebase") }
            val account = GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.accountChosen("reset", "", "")).result
            auth.signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
            FirebaseDatabase.getInstance().reference.setValue(null)
            auth.signOut()
            ShadowLooper.idleMainLooper()
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
            ContainerActivity.context = null
        }
    }
}
