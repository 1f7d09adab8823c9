/*
 * Fills a RecyclerView with thumbnails of Cartoon items, loading each one from its file path with
 * Glide. Tapping a thumbnail passes that Cartoon to EditionActivity.addCartoon. setCartoonList
 * only swaps the list, so the caller must notify the adapter afterwards.
 */
package br.com.elmera.aplicativo.cartoon;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.elmera.aplicativo.EditionActivity;
import br.com.elmera.aplicativo.R;

import com.bumptech.glide.Glide;

import java.util.List;

public class CartoonAdapter extends RecyclerView.Adapter<CartoonAdapter.MyViewHolder> {

    private List<Cartoon> cartoonList;

    /**
     * The inflated layout must contain an ImageView with id imgCartoon, which is what MyViewHolder
     * looks up.
     */
    private int layoutId;

    private EditionActivity editionActivity;

    public void setCartoonList(List<Cartoon> cartoonList) {

        this.cartoonList = cartoonList;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumb;

        public MyViewHolder(View view) {

            super(view);

            thumb = view.findViewById(R.id.imgCartoon);

        }

    }

    public CartoonAdapter(EditionActivity editionActivity, List<Cartoon> miniaturaList, int layoutId) {

        this.editionActivity = editionActivity;

        this.cartoonList= miniaturaList;

        this.layoutId = layoutId;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new MyViewHolder(v);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // The item is captured when the holder is bound, and the listener is replaced on every
        // rebind. A recycled holder therefore always adds the item it currently shows.
        final Cartoon cartoon = cartoonList.get(position);

        Glide.with(editionActivity)
                .load(cartoon.filePath).into(holder.thumb);

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                System.out.println("CartoonAdapter.onClick clicou em " + cartoon.tipo + " path : " + cartoon.filePath);

                editionActivity.addCartoon(cartoon);

            }
        });

    }

    @Override
    public int getItemCount() {

        return cartoonList.size();

    }
}
