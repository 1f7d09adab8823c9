package br.com.elmera.aplicativo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * QR code scanner. The first code read goes back to MainActivity as the extra "RESULT"; back
 * closes it with no result.
 */
public class ContinuousCaptureActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;

    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult( BarcodeResult result ) {
            // Decoding goes on until the activity is gone, so later reads are ignored.
            if (result.getText() == null || isFinishing()) {
                return;
            }
            Intent data = new Intent();
            data.putExtra( "RESULT" , result.getText() );
            setResult( RESULT_OK , data );
            finish();
        }

        @Override
        public void possibleResultPoints( List<ResultPoint> resultPoints ) {
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_continuous_capture );

        barcodeView = findViewById( R.id.barcode_scanner );
        barcodeView.decodeContinuous( callback );
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
