package com.elritec.app.doctor.callback;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elritec.app.doctor.BaseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Parses a reply into the entity class given to the constructor and hands it to onSuccess on the
 * main thread when its "error" is 0. A non-2xx status, a non-zero "error" or a failed call goes to
 * onFailure instead, with -1001 when no usable reply came back.
 */
public abstract class BaseCallback<T> implements Callback {

    private static final int NO_REPLY = -1001;

    private Class<T> clazz;

    public BaseCallback(Class<T> clazz) {
        this.clazz = clazz;
    }

    protected abstract void onSuccess(T entity);

    protected abstract void onFailure(BaseException exception);

    @Override
    public void onFailure(Call call, IOException e) {
        postFailure(NO_REPLY);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            postFailure(response.code());
            return;
        }

        final T entity;
        try {
            String body = response.body().string();
            JSONObject object = JSON.parseObject(body);
            int error = object.getIntValue("error");
            if (error != 0) {
                postFailure(error);
                return;
            }
            entity = JSON.parseObject(body, clazz);
        } catch (IOException | RuntimeException e) {
            // A cut-off or malformed body counts as no reply, rather than crashing the call thread.
            e.printStackTrace();
            postFailure(NO_REPLY);
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSuccess(entity);
            }
        });
    }

    private void postFailure(final int statusCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFailure(new BaseException(statusCode));
            }
        });
    }
}
