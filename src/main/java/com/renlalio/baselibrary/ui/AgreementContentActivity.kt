/*
 * Opens an agreement screen: getIntent stores the AgreementType as a serializable extra under
 * TYPE, and onCreate reads it back and puts its title and content string resources into the
 * layout's two text views.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.R

/**
 * Shows the title and text of the agreement its intent names.
 */
class AgreementContentActivity : AppCompatActivity(R.layout.activity_agreement_content) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without that extra, or with a value of another type, makes this cast throw, so
        // start the screen through getIntent.
        val type = intent.getSerializableExtra(TYPE) as AgreementType
        findViewById<TextView>(R.id.agreementTitle).setText(type.title)
        findViewById<TextView>(R.id.agreementContent).setText(type.content)
    }

    companion object {
        const val TYPE = "agreement_type"

        fun getIntent(context: Context, type: AgreementType) =
            Intent(context, AgreementContentActivity::class.java).putExtra(TYPE, type)
    }
}
