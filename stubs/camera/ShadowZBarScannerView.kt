// Stand-in for the camera device under Robolectric (the host): shadows of the barcode scanner view.
package com.quadedex.connectedride

import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * The host's stand-in for the camera under Robolectric: ZBarScannerView loads zbar's native
 * library and opens the camera, neither of which exists on the JVM, so those calls do nothing here.
 * Both shadows are registered for every run in robolectric.properties.
 */
@Implements(ZBarScannerView::class)
class ShadowZBarScannerView : ShadowBarcodeScannerView() {
    companion object {
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }
    }

    @Implementation
    fun setupScanner() {
    }

    /**
     * The handler is dropped here; the library keeps it to receive scan results.
     */
    @Implementation
    fun resumeCameraPreview(handler: ZBarScannerView.ResultHandler) {
    }
}

@Implements(BarcodeScannerView::class)
open class ShadowBarcodeScannerView : ShadowViewGroup() {
    @Implementation
    fun startCamera() {
    }

    @Implementation
    fun stopCamera() {
    }
}
