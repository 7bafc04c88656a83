/*
 * Shows channels in a RecyclerView, one row each with a number, name, logo, favourite mark and a
 * current/next programme line. The adapter owns a private list, a favourite id set and a guide
 * map. Each setter swaps its state and redraws every row, while the logo updaters patch only
 * matching rows. Binding hands the drawing to VH, then asks onNeedLogo about any channel without a
 * logo. A logo that is found can be fed back through updateLogoByStableId or updateLogoByTvgId.
 */
package ru.quasafen.player

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

import ru.quasafen.player.databinding.ItemChannelBinding

/**
 * onNeedLogo fires after every bind of a logo-less channel, so it can repeat for the same channel
 * while scrolling.
 */
class ChannelAdapter(
    private val onClick: (Channel) -> Unit,
    private val onLongClick: (Channel) -> Unit,
    private val onNeedLogo: ((Channel) -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    /**
     * The adapter keeps its own copy of each submitted list, so later changes to the caller's list
     * don't show until the next submit.
     */
    private val items = mutableListOf<Channel>()
    /**
     * Holds stableId values; a row shows the mark when its channel's id is in the set.
     */
    private var favorites: Set<String> = emptySet()
    /**
     * Keyed by tvgId, or by tvgName when tvgId is blank, matching how bind looks it up.
     */
    private var epgNowNext: Map<String, EpgNowNext> = emptyMap()

    fun submit(list: List<Channel>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    fun setFavorites(ids: Set<String>) {
        favorites = ids; notifyDataSetChanged()
    }

    fun setEpg(map: Map<String, EpgNowNext>) {
        epgNowNext = map; notifyDataSetChanged()
    }

    /**
     * Only rows still without a logo are filled, so an existing logo is never replaced; every row
     * sharing the id gets the logo.
     */
    fun updateLogoByStableId(stableId: String, logoUrl: String) {
        for (i in items.indices) {
            val ch = items[i]
            if (ch.stableId == stableId && ch.logoUrl.isNullOrBlank()) {
                items[i] = ch.copy(logoUrl = logoUrl)
                notifyItemChanged(i)
            }
        }
    }

    /**
     * Matches only a non-blank tvgId, so channels whose stableId falls back to the stream address
     * are left alone.
     */
    fun updateLogoByTvgId(tvgId: String, logoUrl: String) {
        for (i in items.indices) {
            val ch = items[i]
            if (ch.tvgId?.isNotBlank() == true && ch.tvgId == tvgId && ch.logoUrl.isNullOrBlank()) {
                items[i] = ch.copy(logoUrl = logoUrl)
                notifyItemChanged(i)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val vb = ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(vb, onClick, onLongClick)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        // The position becomes the shown number, e.g. position 0 reads "1. name".
        holder.bind(ch, position, favorites, epgNowNext)
        // логотипа нет — просим его найти
        if (ch.logoUrl.isNullOrBlank()) {
            // Asked after the layout pass: a logo found at once updates the list, which RecyclerView
            // refuses in the middle of a bind.
            holder.itemView.post { onNeedLogo?.invoke(ch) }
        }
    }

    class VH(
        private val vb: ItemChannelBinding,
        private val onClick: (Channel) -> Unit,
        private val onLongClick: (Channel) -> Unit
    ) : RecyclerView.ViewHolder(vb.root) {

        fun bind(
            ch: Channel,
            index: Int,
            favs: Set<String>,
            epg: Map<String, EpgNowNext>
        ) {
            // 1) имя + номер
            vb.txtName.text = "${index + 1}. ${ch.name}"

            // 2) логотип
            val imgLogo = vb.imgLogo
            val loader: ImageLoader = Coil.imageLoader(imgLogo.context)
            val request = ImageRequest.Builder(imgLogo.context)
                .data(ch.logoUrl)
                .target(imgLogo)
                .crossfade(true)
                .placeholder(R.drawable.ic_channel_placeholder)
                .error(R.drawable.ic_channel_placeholder)
                .build()
            loader.enqueue(request)

            // 3) избранное
            val isFav = favs.contains(ch.stableId)
            // At alpha 0 the mark keeps its space, so rows stay the same size either way.
            vb.imgFav.alpha = if (isFav) 1f else 0f

            // 4) EPG
            val key = ch.tvgId?.takeIf { it.isNotBlank() }
                ?: ch.tvgName?.takeIf { it.isNotBlank() }

            val now = key?.let { epg[it]?.nowTitle }
            val next = key?.let { epg[it]?.nextTitle }

            // Blank titles count as missing; e.g. now "News" with no next gives "Сейчас: News".
            vb.txtEpg.text = when {
                !now.isNullOrBlank() && !next.isNullOrBlank() -> "Сейчас: $now • Далее: $next"
                !now.isNullOrBlank() -> "Сейчас: $now"
                !next.isNullOrBlank() -> "Далее: $next"
                else -> ""
            }

            // 5) клики
            vb.root.setOnClickListener { onClick(ch) }
            // Returning true consumes the long press, so no ordinary click follows it.
            vb.root.setOnLongClickListener { onLongClick(ch); true }
        }
    }
}
