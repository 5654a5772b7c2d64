// Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates for view_option_toggle.xml
package kotlinx.android.synthetic.main.view_option_toggle.view

import android.view.View
import android.widget.TextView
import com.quadedex.connectedride.R

val View.tvOptionOne: TextView get() = findViewById(R.id.tvOptionOne)
val View.tvOptionTwo: TextView get() = findViewById(R.id.tvOptionTwo)
