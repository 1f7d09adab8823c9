/*
 * Lists a scenario's overlay files as Cartoon objects. Frames come from a "molduras" subfolder and
 * every other type from "itens", under the scenario folder from CenarioUtil.
 */
package br.com.elmera.aplicativo.cartoon;

import android.content.Context;

import br.com.elmera.aplicativo.cenario.CenarioUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CartoonUtil  {

    public static List<Cartoon> listarItens(Context context, String cenario, Cartoon.Type tipo) {

        String tipoString = tipo == Cartoon.Type.MOLDURA ? "molduras" : "itens";

        String path = CenarioUtil.getCenarioFolder(context) +
                File.separator + cenario + File.separator + tipoString;

        System.out.println("CartoonUtil.listarItens " + path);

        File file = new File(path);

        File[] arquivos = file.listFiles();

        List<Cartoon> lista = new ArrayList<>();

        // Every entry, subdirectories included, becomes a Cartoon. listFiles does not guarantee
        // any order.
        for (File arq : arquivos) {

            lista.add(new Cartoon(tipo, arq.getAbsolutePath()));

        }

        return lista;

    }

}
