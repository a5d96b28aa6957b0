/*
 * The privacy rationale that Health Connect's permission screen opens for this app: the rationale
 * text and a close button.
 */
package uk.dravifen.glucose.healthbridge

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import uk.dravifen.glucose.healthbridge.databinding.ActivityRationaleBinding

class RationaleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityRationaleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvRationale.setText(R.string.rationale_body)
        binding.btnClose.setOnClickListener { finish() }
    }
}
