/*
 * Writes storages and their sharing rights to the Realtime Database. Each storage lives under
 * Datas/<key> with a Storage node and Read, Write and Owner maps keyed by uid. A per-user index
 * lives under Users/<MD5 of email>. Every method acts on the storage named by the shared
 * StorageData.activeKey, which setStorage fills in when it is empty. Sharing and deleting first
 * try one write and read any error's text for "Permission". A toast is shown on denial, and the
 * remaining writes are sent only on success.
 */
package com.torlevio.admin.fridge_5

import android.content.Context
import android.widget.Toast

import com.torlevio.admin.fridge_5.activity.PropertiesActivity
import com.torlevio.admin.fridge_5.model.Storage
import com.torlevio.admin.fridge_5.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class FireBaseDataSetter() {
    private val mDatabase: DatabaseReference
    private val mAuth: FirebaseAuth

    init {

        mDatabase = FirebaseDatabase.getInstance().reference
        mAuth = FirebaseAuth.getInstance()
        mAuth.currentUser
    }

    /**
     * The creator is recorded as Read, Write and Owner under the default nickname. The storage
     * name is added to the creator's hashed-email index.
     */
    fun setStorage(context: Context, storage: Storage?) {

        val activeKey: String?

        if (StorageData.activeKey != null){
            activeKey = StorageData.activeKey
        }else{
            // A new push key is saved back to StorageData so that later updates, shares and
            // deletes target this same node.
            activeKey = mDatabase.push().key
            StorageData.activeKey = activeKey
        }


        mDatabase.child("Datas/$activeKey/Storage").setValue(storage)
        mDatabase.child("Datas/$activeKey/Read/${User.getUID()}").setValue(context.resources.getString(R.string.default_share_nickname))
        mDatabase.child("Datas/$activeKey/Write/${User.getUID()}").setValue(context.resources.getString(R.string.default_share_nickname))
        mDatabase.child("Datas/$activeKey/Owner/${User.getUID()}").setValue(context.resources.getString(R.string.default_share_nickname))
        // Storage must not be null here; the !! throws only after the earlier writes have already
        // been issued.
        mDatabase.child("Users/${md5(User.getEmail())}/Storages/$activeKey").setValue(storage!!.name)
        mDatabase.child("Users/${md5(User.getEmail())}/Uid/${User.getUID()}").setValue("1")
    }



    /**
     * Each write has its own permission check, so a denied user can see two toasts.
     */
    fun updateStorage(storage: Storage, context: Context){
        val activeKey = StorageData.activeKey
        mDatabase.child("Datas/$activeKey/Storage").setValue(storage){error,_ ->
            if (error != null && error.toString().contains("Permission")){
                Toast.makeText(context,R.string.no_permission_alert, Toast.LENGTH_LONG).show()
            }
        }
        // Sent after the full overwrite so that the overwrite does not erase this timestamp.
        mDatabase.child("Datas/$activeKey/Storage/lastAccess").setValue(System.currentTimeMillis()){error,_ ->
            if (error != null && error.toString().contains("Permission")){
                Toast.makeText(context,R.string.no_permission_alert, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Replaces the whole category list of the active storage, with no completion check.
     */
    fun updateCategory(categories: java.util.ArrayList<String>){
        mDatabase.child("Datas/${StorageData.activeKey}/Categories").setValue(categories)

    }


    fun setData(path: String?, value: String?) {

    }

    fun setData(path: String?, value: ArrayList<String>?) {

    }

    /**
     * Writes the same uid index entry that setStorage writes, without touching any storage.
     */
    fun setUser() {
        mDatabase.child("Users/${md5(User.getEmail())}/Uid/${User.getUID()}").setValue("1")
    }


    fun shareForRead(uid: String?, email: String?, context: Context?, nickname: String?) {
        // Writing a probe entry under Owner checks that the current user may share this storage
        mDatabase.child("Datas/${StorageData.activeKey}/Owner/test").setValue("1"){error,_ ->
            if (error != null && error.toString().contains("Permission")){
                Toast.makeText(PropertiesActivity.context,R.string.no_permission_alert, Toast.LENGTH_LONG).show()
            }else{
                // The index entry's value is StorageData.activeName, which becomes the name listed
                // for the invited user.
                if (email != null){
                    mDatabase.child("Users/${md5(email)}/Storages/${StorageData.activeKey}").setValue(StorageData.activeName)
                }

                // The user keeps only Read, because the Write and Owner entries are cleared. Last
                // of all the probe entry is removed.
                mDatabase.child("Datas/${StorageData.activeKey}/Read/$uid").setValue(nickname)
                mDatabase.child("Datas/${StorageData.activeKey}/Write/$uid").setValue(null)
                mDatabase.child("Datas/${StorageData.activeKey}/Owner/$uid").setValue(null)
                mDatabase.child("Datas/${StorageData.activeKey}/Owner/test").setValue(null)
            }
        }

    }




    /**
     * Granting Write is itself the permission probe. On success the user also gets Read and loses
     * Owner, which leaves read-write access without ownership.
     */
    fun shareForWrite(uid: String?, email: String?, context: Context?, nickname: String?) {
        mDatabase.child("Datas/${StorageData.activeKey}/Write/$uid").setValue(nickname){error,_ ->
            if (error != null && error.toString().contains("Permission")){
                Toast.makeText(PropertiesActivity.context,R.string.no_permission_alert, Toast.LENGTH_LONG).show()
            }else{
                if (email != null){
                    mDatabase.child("Users/${md5(email)}/Storages/${StorageData.activeKey}").setValue(StorageData.activeName)
                }
                mDatabase.child("Datas/${StorageData.activeKey}/Read/$uid").setValue(nickname)
                mDatabase.child("Datas/${StorageData.activeKey}/Owner/$uid").removeValue()
            }
        }

    }

    /**
     * Granting Owner acts as the probe. Read and Write follow, so an owner holds all three
     * entries, as setStorage gives the creator.
     */
    fun shareForOwner(uid: String?, email: String?, context: Context?, nickname: String?) {
        mDatabase.child("Datas/${StorageData.activeKey}/Owner/$uid").setValue(nickname){error,_ ->
            if (error != null && error.toString().contains("Permission")){
                Toast.makeText(PropertiesActivity.context,R.string.no_permission_alert, Toast.LENGTH_LONG).show()
            }else{
                if (email != null){
                    mDatabase.child("Users/${md5(email)}/Storages/${StorageData.activeKey}").setValue(StorageData.activeName)
                }
                mDatabase.child("Datas/${StorageData.activeKey}/Read/$uid").setValue(nickname)
                mDatabase.child("Datas/${StorageData.activeKey}/Write/$uid").setValue(nickname)
            }
        }

    }

    /**
     * Clearing Read is the probe. On success Read, Write and Owner are all cleared.
     */
    fun removeShare(context: Context?, uid: String?) {
        mDatabase.child("Datas/${StorageData.activeKey}/Read/$uid").setValue (null){error,_ ->
            if (error != null && error.toString().contains("Permission")){
                Toast.makeText(PropertiesActivity.context,R.string.no_permission_alert, Toast.LENGTH_LONG).show()
            }else{
                mDatabase.child("Datas/${StorageData.activeKey}/Read/$uid").setValue(null)
                mDatabase.child("Datas/${StorageData.activeKey}/Write/$uid").setValue(null)
                mDatabase.child("Datas/${StorageData.activeKey}/Owner/$uid").setValue(null)
                // When the removed uid is the current user, the storage also leaves that user's
                // own index, so it drops out of their list.
                if (uid == User.getUID()) removeStorage(StorageData.activeKey, User.getEmail())
            }
        }

    }

    fun deleteStorage() {
        // Clearing a dummy Owner entry checks that the current user owns this storage
        mDatabase.child("Datas/${StorageData.activeKey}/Owner/asd").setValue (null){error,_ ->
            if (error != null && error.toString().contains("Permission")){
                Toast.makeText(PropertiesActivity.context,R.string.no_permission_alert, Toast.LENGTH_LONG).show()
            }else{
                // These run only after the Owner probe succeeds. The storage is then unlisted from
                // the current user's index alone.
                mDatabase.child("Datas/${StorageData.activeKey}/Storage").removeValue()
                mDatabase.child("Datas/${StorageData.activeKey}/Read").removeValue()
                mDatabase.child("Datas/${StorageData.activeKey}/Write").removeValue()
                mDatabase.child("Datas/${StorageData.activeKey}/Owner").setValue(null)
                removeStorage(StorageData.activeKey,User.getEmail())
            }
        }
    }

    /**
     * The email is hashed the same way as when the entry was written, so callers pass the raw
     * email, not a hash.
     */
    fun removeStorage(storage: String?, email: String?) {
        mDatabase.child("Users/${md5(email)}/Storages/$storage").removeValue()
    }

    companion object{
        /**
         * Hashes the UTF-8 bytes of input and returns lowercase hex. A null input throws at the
         * !!.
         */
        fun md5(input: String?): String {
            try {
                // Create MD5 Hash
                val digest = MessageDigest
                    .getInstance("MD5")
                val messageDigest = digest.digest(input!!.toByteArray())

                // Create Hex String
                var hexString = BigInteger(1, messageDigest).toString(16)
                // BigInteger drops leading zeros. For example, a digest whose first byte is 0x0f
                // gives 31 hex digits, and one '0' is prepended to reach 32.
                while (hexString.length < 32)
                    hexString = "0$hexString"
                return hexString

            } catch (e: NoSuchAlgorithmException) {
                // Wraps the checked exception in an unchecked one so that callers need no handler.
                throw RuntimeException(e)
            }

        }
    }
}
