// Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates for fragment_no_subscription.xml
package kotlinx.android.synthetic.main.fragment_no_subscription.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.quadedex.connectedride.R

val View.close: ImageButton get() = findViewById(R.id.close)
val View.bikeModel: TextView get() = findViewById(R.id.bikeModel)
val View.continueAction: Button get() = findViewById(R.id.continueAction)
val View.btnOptions: Button get() = findViewById(R.id.btnOptions)
