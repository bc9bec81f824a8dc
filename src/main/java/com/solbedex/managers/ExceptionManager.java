/*
 * Reports a caught exception to a server. The exception's message, its stack frames as strings and
 * a map of name/value pairs are packed into ExceptionData. That data is sent with the install id
 * from the settings manager and a fixed version string to "/install/error" through Retrofit,
 * asynchronously. Nothing is sent when the connectivity check fails or retrofit is null, and both
 * the response and any failure are discarded.
 */
package com.solbedex.managers;

import android.content.Context;

import com.solbedex.rest.ExceptionData;
import com.solbedex.rest.ExceptionRequest;
import com.solbedex.rest.IServerRequests;
import com.solbedex.rest.VariableData;
import com.solbedex.utils.UtilFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ExceptionManager {
    /**
     * Sent as the version field of every report.
     */
    private static final String VERSION = "2.7.10.09";
    
    /**
     * The variables map must not be null, because entrySet is called on it. The reason is null
     * when the exception has no message, and each stack frame becomes one string in
     * StackTraceElement.toString form.
     */
    private static ExceptionData getExceptionData(Exception exception, Map<String, String> variables){
        String reason = exception.getMessage();

        List<String> callstack_list = new ArrayList<>();
        for(StackTraceElement element : exception.getStackTrace()){
            callstack_list.add(element.toString());
        }
        String[] callstack = callstack_list.toArray(new String[callstack_list.size()]);

        List<VariableData> variables_list = new ArrayList<>();
        for(Map.Entry<String, String> entry : variables.entrySet()){
            variables_list.add(new VariableData(entry.getKey(), entry.getValue()));
        }
        VariableData[] variables_state = variables_list.toArray(new VariableData[variables_list.size()]);

        return new ExceptionData(reason, callstack, variables_state);
    }

    /**
     * Fire-and-forget: the empty callbacks mean callers never learn whether the report arrived.
     */
    public static void sendException(Context ctx, Retrofit retrofit, Exception exception, Map<String, String> variables) {
        if(UtilFunctions.INSTANCE.checkInternetConnection(ctx) && retrofit != null){
            ExceptionData data = getExceptionData(exception, variables);
            IServerRequests server_request = retrofit.create(IServerRequests.class);
            Call<Object> result = server_request.sendException("/install/error", new ExceptionRequest(SolbedexSettingsManager.getInstance(ctx).getInstallID(), data, VERSION));
            result.enqueue(new Callback<Object>() {
                @Override public void onResponse(Call<Object> call, Response<Object> response) { }
                @Override public void onFailure(Call<Object> call, Throwable t) { }
            });
        }
    }
}
