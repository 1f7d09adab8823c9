/*
 * Holds one saved scenario: thumbnail path, folder name, description and hashtag, all public and
 * mutable. It can be passed between Android components as a Parcelable. The Parcel constructor
 * reads the four strings in exactly the order writeToParcel writes them.
 */
package br.com.elmera.aplicativo.cenario;

import android.os.Parcel;
import android.os.Parcelable;

public class Cenario implements Parcelable {

    public String imgPath;
    public String nomePasta;
    public String descricao;
    public String hashTag;

    public Cenario(String imgPath, String nomePasta, String descricao, String hashTag) {
        this.imgPath = imgPath;
        this.nomePasta = nomePasta;
        this.descricao = descricao;
        this.hashTag = hashTag;
    }

    /**
     * Read order must match writeToParcel; swapping two lines would silently exchange field values
     * after unparcelling.
     */
    protected Cenario(Parcel in) {
        imgPath = in.readString();
        nomePasta = in.readString();
        descricao = in.readString();
        hashTag = in.readString();
    }

    /**
     * Required by the Parcelable contract so Android can rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<Cenario> CREATOR = new Creator<Cenario>() {
        @Override
        public Cenario createFromParcel(Parcel in) {
            return new Cenario(in);
        }

        @Override
        public Cenario[] newArray(int size) {
            return new Cenario[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(imgPath);
        parcel.writeString(nomePasta);
        parcel.writeString(descricao);
        parcel.writeString(hashTag);
    }

    @Override
    public String toString() {
        return "Cenario{" +
                "imgPath='" + imgPath + '\'' +
                ", nomePasta='" + nomePasta + '\'' +
                ", descricao='" + descricao + '\'' +
                ", hashTag='" + hashTag + '\'' +
                '}';
    }
}
