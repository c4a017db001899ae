/*
 * Returns FFalconXRClient.Get() as the FxrApi; the class is never instantiated.
 */
package com.taltenex.xr.sdk;

import com.taltenex.xr.client.FFalconXRClient;

public class FxrApiFactory {
    public static FxrApi obtain()
    {
        return FFalconXRClient.Get();
    }

    private FxrApiFactory()
    {
    }
}
