/*
 * Shows scanned bikes in a RecyclerView, each row with the bike's BIN, model name, model image and
 * an overlapping row of rider avatars. onCreateViewHolder inflates bike_item and hands every
 * holder the single click listener set through setItemClickListener, so that setter must run
 * before the first holder is created. onBindViewHolder passes the bike at each position to
 * BikeHolder.setBike, which loads remote images with Picasso from paths under
 * NetworkingConstants.BASE_IMAGE_PATH.
 */
package com.quadedex.connectedride.adapters

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.quadedex.connectedride.R
import com.quadedex.connectedride.constants.NetworkingConstants
import com.quadedex.connectedride.extensions.inflate
import com.quadedex.connectedride.models.BikeScanResponse

class BikeRecycleAdapter(private val bikes: List<BikeScanResponse>, val context: Context) : RecyclerView.Adapter<BikeRecycleAdapter.BikeHolder>() {
    class BikeHolder(v: View, onItemClickListener: View.OnClickListener) : RecyclerView.ViewHolder(v){
        private var bikeImage: ImageView
        private var bikeModel: TextView
        private var binNumber: TextView
        private var stackImages: LinearLayout

        init{
            // Tagging the row with its holder lets the shared click listener get from the clicked
            // view back to the holder.
            v.tag = this;
            v.setOnClickListener(onItemClickListener);
            bikeImage = v.findViewById<ImageView>(R.id.bikeImage);
            bikeModel = v.findViewById<TextView>(R.id.bikeModel);
            binNumber = v.findViewById<TextView>(R.id.binNumber);
            stackImages = v.findViewById<LinearLayout>(R.id.stackImages);
        }

        fun setBike(bike: BikeScanResponse, context: Context){

            binNumber.text = bike.bin
            bikeModel.text = bike.model.name
            Picasso.get().load(NetworkingConstants.BASE_IMAGE_PATH + bike.model.image_url).into(bikeImage)

            // drop avatars left over from a previously bound bike
            stackImages.removeAllViews()

            // Sizes are in pixels. The first avatar gets these plain params, and each later avatar
            // gets a fresh 56x56 with a -15 left margin so it overlaps its neighbour; for example,
            // three users give left offsets of 0, -15 and -15.
            var linearLayoutParams = LinearLayout.LayoutParams(56,56)

            bike.users?.forEach {
                val imageView = ImageView(context)
                imageView.layoutParams = linearLayoutParams
                imageView.isFocusable = false
                imageView.isClickable = false
                // A null or empty profile_image_path falls back to the bundled profile_picture
                // drawable.
                if (!it.profile_image_path.isNullOrEmpty()) {
                    Picasso.get().load(Uri.parse(NetworkingConstants.BASE_IMAGE_PATH + it.profile_image_path))
                        .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.profile_picture)
                }
                imageView.setBackgroundResource(R.drawable.round_corners_small_profiles)
                stackImages.addView(imageView)
                linearLayoutParams = LinearLayout.LayoutParams(56,56)
                linearLayoutParams.setMargins(-15,0,0,0)
            }
        }
    }

    /**
     * If this is never set, onCreateViewHolder throws on the lateinit access.
     */
    private lateinit var onItemClickListener: View.OnClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BikeHolder {
        val v = parent.inflate(R.layout.bike_item, false)
        return BikeHolder(v, onItemClickListener)
    }

    override fun getItemCount(): Int {
        return bikes.size
    }

    override fun onBindViewHolder(holder: BikeHolder, position: Int) {
        holder.setBike(bikes[position], context)
    }

    fun setItemClickListener(clickListener: View.OnClickListener) {
        onItemClickListener = clickListener
    }


}
