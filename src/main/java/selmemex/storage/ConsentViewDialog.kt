package selmemex.storage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import sheet.SheetDialogFragment

/** Shows the consent message view the consent library drew, in a bottom sheet (tablets). */
class ConsentViewDialog(private val consentView: View?) : SheetDialogFragment() {
    constructor() : this(null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (consentView?.parent as? ViewGroup)?.removeView(consentView)
        return consentView
    }
}
