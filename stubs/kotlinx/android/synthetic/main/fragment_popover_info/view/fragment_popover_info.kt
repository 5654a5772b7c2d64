// Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates for fragment_popover_info.xml
package kotlinx.android.synthetic.main.fragment_popover_info.view

import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.quadedex.connectedride.R

val View.close: ImageButton get() = findViewById(R.id.close)
val View.clContainer: ConstraintLayout get() = findViewById(R.id.clContainer)
