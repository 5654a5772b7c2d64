// Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates for view_question_items.xml
package kotlinx.android.synthetic.main.view_question_items.view

import android.view.View
import android.widget.TextView
import com.quadedex.connectedride.R

val View.tvAnswerYes: TextView get() = findViewById(R.id.tvAnswerYes)
val View.tvAnswerNo: TextView get() = findViewById(R.id.tvAnswerNo)
