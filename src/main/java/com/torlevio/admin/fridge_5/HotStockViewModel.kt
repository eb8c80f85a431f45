package com.torlevio.admin.fridge_5

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.torlevio.admin.fridge_5.model.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Class to manage ViewModel for the entire app and handle datas. It stores the FireBase data locations.
 */
@Suppress("UNCHECKED_CAST")
class HotStockViewModel : ViewModel() {

    companion object {
        /**
         * LiveDatas. Contain and return the database directories in DataSnapshot format.
         */
        var Containers = MutableLiveData<DataSnapshot>()
        var Categories = MutableLiveData<DataSnapshot>()
        var StoragesList = MutableLiveData<DataSnapshot>()

        /**
         * Hex MD5 of the UTF-8 bytes of input, always 32 lowercase characters, used as the
         * per-user node name under Users. A null input throws NullPointerException from the !!
         * below.
         */
        fun md5(input: String?): String {
            return try {
                val digest = MessageDigest.getInstance("MD5")
                val hashBytes = digest.digest(input!!.toByteArray())
                // Signum 1 makes the digest read as a positive number, so toString(16) never gives
                // a minus sign. It does drop leading zeros: a digest starting with byte 0x0a gives
                // 31 digits, which the loop pads back to 32.
                val hashBigInt = BigInteger(1, hashBytes)
                var hashText = hashBigInt.toString(16)
                // left-pad the hex string to the full 32 characters
                while (hashText.length < 32) {
                    hashText = "0$hashText"
                }
                hashText
            } catch (e: NoSuchAlgorithmException) {
                // Rethrown unchecked, so md5 never returns a partial or empty hash.
                throw RuntimeException(e)
            }
        }

    }

    /**
     * Returns the Storage node of a FireBase directory as LiveData. Creates a new query only if the
     * cached LiveData has no value.
     * @input key: The key to be used in the database node's string e.g. databaseroot/Datas/<key>/Storage
     */
    fun getStorage(key: String?): LiveData<DataSnapshot> {

        // A cached Containers value is returned as is, and key is then not used. Otherwise each
        // call builds a new query on Datas/<key>/Storage.
        if (Containers.value==null){

            val dbRef = FirebaseDatabase.getInstance().getReference("Datas/$key/Storage")
            // keepSynced(false) means this path is not held in the local cache while no listener
            // is attached, unlike the permission and Maintenance paths.
            dbRef.keepSynced(false)
            return FirebaseQueryLiveData(dbRef)
        }
        else{
            return Containers
        }
    }

    fun getStorageList(): LiveData<DataSnapshot> {
        // A null User.email makes md5 throw before any query is built.
        val dbRef = FirebaseDatabase.getInstance().getReference("Users/${md5(User.getEmail())}/Storages")
        dbRef.keepSynced(false)
        return FirebaseQueryLiveData(dbRef)
    }

    /**
     * Returns the Categories node of the active storage as LiveData. Creates a new query only if the
     * cached LiveData has no value.
     */
    fun getCategories(): LiveData<DataSnapshot> {

        if (Categories.value==null){

            val dbRef = FirebaseDatabase.getInstance().getReference("Datas/${StorageData.activeKey}/Categories")
            dbRef.keepSynced(false)
            return FirebaseQueryLiveData(dbRef)
        }
        else{
            return Categories
        }

    }
    fun getMaintenance(): LiveData<DataSnapshot> {

            val dbRef = FirebaseDatabase.getInstance().getReference("Maintenance")
            // keepSynced(true) keeps this path synced in the local cache even when no listener is
            // active.
            dbRef.keepSynced(true)
            return FirebaseQueryLiveData(dbRef)
    }

    /**
     * Gets the Uid of a registered user.
     * @Param email: the user is identified by the MD5 hash of the email address
     */
    fun getUid(email: String?): LiveData<DataSnapshot> {

        val dbRef = FirebaseDatabase.getInstance().getReference("Users/${md5(email)}/Uid")
        dbRef.keepSynced(true)
        return FirebaseQueryLiveData(dbRef)
    }

    /**
     * Gets the users with read permission on the active storage.
     */
    fun getPermissionRead(): LiveData<DataSnapshot> {
        val dbRef = FirebaseDatabase.getInstance().getReference("Datas/${StorageData.activeKey}/Read")
        Log.i("path", "Datas/${StorageData.activeKey}/Read")
        dbRef.keepSynced(true)
        return FirebaseQueryLiveData(dbRef)

    }
    /**
     * Gets the users with write permission on the active storage.
     */
    fun getPermissionWrite(): LiveData<DataSnapshot> {

        val dbRef = FirebaseDatabase.getInstance().getReference("Datas/${StorageData.activeKey}/Write")
        Log.i("path", "Datas/${StorageData.activeKey}/Write")
        dbRef.keepSynced(true)
        return FirebaseQueryLiveData(dbRef)
    }
    /**
     * Gets the owner of the active storage.
     */
    fun getPermissionOwner(): LiveData<DataSnapshot> {

        val dbRef = FirebaseDatabase.getInstance().getReference("Datas/${StorageData.activeKey}/Owner")
        Log.i("path", "Datas/${StorageData.activeKey}/Owner")
        dbRef.keepSynced(true)
        return FirebaseQueryLiveData(dbRef)

    }
}
