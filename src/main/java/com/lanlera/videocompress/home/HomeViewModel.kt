/*
 * Holds the home screen's LiveData in a ViewModel, so the values survive configuration changes.
 * titleVisible is exposed read-only and changes only through setTitleVisible.
 */
package com.lanlera.videocompress.home

import androidx.activity.ComponentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The home screen's state: premium icon shown, purchase state, a task running, status switch. */
class HomeViewModel : ViewModel() {
    val titleVisible: LiveData<Boolean> = MutableLiveData(true)
    val purchased: MutableLiveData<Boolean> = MutableLiveData(false)
    val processing: MutableLiveData<Boolean> = MutableLiveData(false)
    val statusEnabled: MutableLiveData<Boolean> = MutableLiveData(false)
    var host: ComponentActivity? = null

    fun setTitleVisible(visible: Boolean) {
        (titleVisible as MutableLiveData).value = visible
    }

    /**
     * host is dropped when the model is cleared, so no finished activity stays referenced.
     */
    override fun onCleared() {
        host = null
    }
}
