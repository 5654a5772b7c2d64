// Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates for fragment_free_connected_ride_basic.xml
package kotlinx.android.synthetic.main.fragment_free_connected_ride_basic.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.quadedex.connectedride.R

val View.bikeModel: TextView get() = findViewById(R.id.bikeModel)
val View.continueAction: Button get() = findViewById(R.id.continueAction)
val View.ivBack: ImageButton get() = findViewById(R.id.ivBack)
val View.ivBike: ImageView get() = findViewById(R.id.ivBike)
