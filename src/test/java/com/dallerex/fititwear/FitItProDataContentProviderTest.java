package com.dallerex.fititwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FitItProDataContentProviderTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        StandIn.signIn(context);
    }

    private Cursor query(long index) {
        return resolver.query(ContentUris.withAppendedId(FitItProDataContentProvider.CONTENT_URI, index),
                null, null, null, null);
    }

    @Test
    public void queryFetchesTodayThenServesIt() throws Exception {
        assertEquals(0, query(200).getCount());
        StandIn.settle();
        Cursor daily = query(200);
        assertEquals(1, daily.getCount());
        assertTrue(daily.getString(daily.getColumnIndex("steps")).length() > 0);
        System.out.println("steps=" + daily.getString(daily.getColumnIndex("steps")));
    }
}
