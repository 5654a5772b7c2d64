// Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates for fragment_manual_bike_id_input.xml
package kotlinx.android.synthetic.main.fragment_manual_bike_id_input.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.quadedex.connectedride.R

val View.continueAction: Button get() = findViewById(R.id.continueAction)
val View.btnScanQRCode: Button get() = findViewById(R.id.btnScanQRCode)
val View.ivBack: ImageButton get() = findViewById(R.id.ivBack)
val View.bin: EditText get() = findViewById(R.id.bin)
