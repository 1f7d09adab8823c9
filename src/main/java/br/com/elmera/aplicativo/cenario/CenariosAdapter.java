package br.com.elmera.aplicativo.cenario;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.elmera.aplicativo.MainActivity;
import br.com.elmera.aplicativo.R;

import java.util.List;

/**
 * Shows one card per Cenario in a RecyclerView: the description as text and the thumbnail decoded
 * from imgPath. A tap asks the hosting MainActivity to open the scenario. A long press asks for
 * confirmation, deletes the scenario folder, then replaces the whole list with a fresh read from
 * disk and redraws. The list reference is swapped by setCenarioList and never mutated in place.
 */
public class CenariosAdapter extends RecyclerView.Adapter<CenariosAdapter.MyViewHolder> {

    private Context mContext;
    private List<Cenario> cenarioList;

    public void setCenarioList(List<Cenario> cenarioList) {
        this.cenarioList = cenarioList;
    }

    /**
     * Finds the three child views once per inflated card so binding only sets content.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView nome;
        public ImageView thumb;
        public View root;

        public MyViewHolder(View view) {
            super(view);
            nome = view.findViewById(R.id.txtNomeCenario);
            thumb = view.findViewById(R.id.imgCenario);
            root = view.findViewById(R.id.rootView);
        }
    }


    public CenariosAdapter(Context mContext, List<Cenario> cenarioList) {
        this.mContext = mContext;
        this.cenarioList = cenarioList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_cenario, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Cenario cenario = cenarioList.get(position);
        holder.nome.setText(cenario.descricao);

        System.out.println("CenariosAdapter.onBindViewHolder " + cenario.imgPath);

        // Decodes the full file on the calling thread at every bind; if the file cannot be decoded
        // the result is null and the image is cleared.
        final Bitmap bitmap = BitmapFactory.decodeFile(cenario.imgPath);
        holder.thumb.setImageBitmap(bitmap);

        // The view's context is cast to MainActivity, so the adapter only works inside that
        // activity.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("CenariosAdapter.onClick clicou em " + cenario);
                System.out.println("CenariosAdapter.onClick iniciar cenario");
                ((MainActivity)holder.root.getContext()).openCenario(cenario);
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Context ctx = holder.root.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(R.string.confirmar_exclusao);
                // Back and outside taps don't dismiss the dialog; only the two buttons close it.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.excluir, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CenarioUtil.excluirCenario(ctx, cenario.nomePasta);
                        // Reloads from disk instead of removing one item, so the list matches what
                        // is left on storage even if the delete partly failed.
                        CenariosAdapter.this.setCenarioList(CenarioUtil.getListaCenarios(ctx));
                        CenariosAdapter.this.notifyDataSetChanged();
                    }
                });

                // Cancel does nothing beyond the dialog closing itself.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();

                // Returning true consumes the long press, so the tap listener doesn't also fire
                // and open the scenario.
                return true;
            }
        });

    }


    @Override
    public int getItemCount() {
        // Requires a non-null list, including any list passed to setCenarioList.
        return cenarioList.size();
    }
}
