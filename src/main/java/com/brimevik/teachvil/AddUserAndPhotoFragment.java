/*
 * Lets the user pick an image, shows it scaled down and turned upright by its EXIF orientation,
 * then posts the entered email, name and shown bitmap as a multipart form. The image view is the
 * hand-off point: onActivityResult puts the decoded bitmap there and uploadImage reads it back, so
 * a photo must be chosen before uploading. The "user_id" entry in the "sharedPrefs" preferences
 * links the two buttons: onClick starts an upload only while it is 0, and a successful server
 * reply stores the returned id, name, email and image there, which blocks later uploads.
 */
package com.brimevik.teachvil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;

public class AddUserAndPhotoFragment extends Fragment implements View.OnClickListener {
    Uri photoUri;
    Button chooseImageButton, uploadDataButton;
    /**
     * Request code sent with the picker intent in onClick; onActivityResult ignores results
     * carrying any other code.
     */
    final int PICK_IMAGE = 20;
    ImageView imageView;



    /**
     * Target size handed to Utils.calculateInSampleSize so large photos are decoded at reduced
     * resolution before they are shown and uploaded.
     */
    int maxWidth = 1200;
    int maxHeight = 1200;

    TextInputEditText emailView, nameView;
    /**
     * Copied from the text fields in uploadImage; doInBackground reads these fields, so they must
     * be set before execute is called.
     */
    String email;
    String name;


    public AddUserAndPhotoFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v= inflater.inflate(R.layout.fragment_add_user_and_photo, container, false);

        // The result is ignored here; onClick checks the permission again before opening the
        // picker.
        Utils.isStoragePermissionGranted(getContext(), getActivity());

        imageView = v.findViewById(R.id.img);
        emailView = v.findViewById(R.id.email);
        nameView = v.findViewById(R.id.name);

        chooseImageButton = v.findViewById(R.id.buttonChoosePhoto);
        uploadDataButton = v.findViewById(R.id.buttonUpload);


        // Both buttons share this fragment as listener, and onClick tells them apart by reference.
        chooseImageButton.setOnClickListener(this);
        uploadDataButton.setOnClickListener(this);

        return v;
    }

    public void fffonActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String path = getPathFromURI(data.getData());
            int newOrientation = 0;
            Log.e("SELECTED PATH", "" + path);
            if (path != null) {
                try {
                    ExifInterface exif = new ExifInterface(path);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        newOrientation = 270;
                    }
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        newOrientation = 180;
                    }
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        newOrientation = 90;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(newOrientation);

                BitmapFactory.Options options = new BitmapFactory.Options();


                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                options.inSampleSize = Utils.calculateInSampleSize(options, maxWidth, maxHeight);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);

                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                photoUri = Utils.generateFileUri();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(photoUri.getPath());

                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    Log.e("ROTATED AND TRANSFORMED", photoUri.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != fos) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }


            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, a null intent or a null data Uri all leave the
        // current image unchanged.
        if (resultCode == RESULT_OK) {

            if (requestCode == PICK_IMAGE) {

                if (data != null) {
                    try {
                        if (data.getData() != null) {
                            Uri selectedFileUri = data.getData();
                            // FileChooser turns the content Uri into a file path that
                            // ExifInterface and BitmapFactory.decodeFile can open; a null path or
                            // a missing file skips decoding.
                            String selectedFilePath = FileChooser.getPath(getContext(), selectedFileUri);
                            Log.e("FCHP", selectedFilePath);

                            if (selectedFilePath != null) {
                                File selectedFile = new File(selectedFilePath);

                                if (selectedFile.exists()) {

                                    // Stays 0 when EXIF has no orientation tag, reports normal or
                                    // a mirrored value, or cannot be read, so the image is shown
                                    // as stored.
                                    int newOrientation = 0;
                                    try {
                                        ExifInterface exif = new ExifInterface(selectedFilePath);
                                        // Only the three pure rotations map to degrees; for
                                        // example ORIENTATION_ROTATE_90 gives 90, so a bitmap
                                        // stored as 1200x900 comes out 900x1200 after createBitmap
                                        // below.
                                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                            newOrientation = 270;
                                        }
                                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                            newOrientation = 180;
                                        }
                                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                            newOrientation = 90;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(newOrientation);

                                    BitmapFactory.Options options = new BitmapFactory.Options();


                                    // The first pass only fills options.outWidth and outHeight
                                    // without allocating pixels, so the sample size can be chosen
                                    // before the full decode.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(selectedFilePath,options);

                                    // With inSampleSize N the decoder keeps roughly every Nth
                                    // pixel in each direction; the flag must be reset or the
                                    // second decodeFile returns no bitmap.
                                    options.inSampleSize = Utils.calculateInSampleSize(options, maxWidth, maxHeight);
                                    options.inJustDecodeBounds = false;
                                    Bitmap bitmap = BitmapFactory.decodeFile(selectedFilePath,options);

                                    // Applies the rotation matrix with filtering; at 0 degrees the
                                    // result has the decoded bitmap's size and content.
                                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                                    // This bitmap is the one uploadImage later sends.
                                    imageView.setImageBitmap(rotatedBitmap);
                                }

                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while resolving or decoding is logged and leaves the
                        // previous image in place.
                        Log.e("FileSelectorActivity", "File select error", ex);
                    }
                }
            }
        }
    }

    /**
     * Reads the MediaStore DATA column for the Uri from the first row, returning null when the
     * query gives no cursor.
     */
    public String getPath(Uri uri) {
        // look the file path up in the media store
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String s = cursor.getString(column_index);
            cursor.close();
            return s;
        }
        return null;
    }

    /**
     * Same lookup as getPath, but it checks moveToFirst and catches exceptions, returning null
     * when there is no cursor, no row or an error.
     */
    String getPathFromURI(Uri uri) {
        String path = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("E", e.getLocalizedMessage());
        }
        return path;
    }

    @Override
    public void onClick(View v) {
        // Opens the system picker for any image type; CATEGORY_OPENABLE limits results to Uris
        // that can be opened as streams.
        if (v == chooseImageButton) {
            if (Utils.isStoragePermissionGranted(getContext(), getActivity())) {
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
            }else Toast.makeText(getActivity(),"This is my Toast message!",Toast.LENGTH_LONG).show();
        } else if (v == uploadDataButton) {
            // Same preferences file and key that onPostExecute writes after a successful upload.
            SharedPreferences prefs = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            // A missing key reads as 0, meaning no account yet; any other id blocks a second
            // upload.
            int uid = prefs.getInt("user_id", 0);
            if (uid==0) {
                uploadImage();
            }else Toast.makeText(getContext(), "You have uploaded image already.", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Reads the form and the displayed bitmap, and starts the background upload only when both
     * trimmed text fields are non-empty and a bitmap is present; otherwise it does nothing.
     */
    private void uploadImage() {
        email = emailView.getText().toString().trim();
        name = nameView.getText().toString().trim();

        // Expects the image view to hold a BitmapDrawable, as setImageBitmap in onActivityResult
        // leaves it.
        Bitmap bm = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

        if (email.length()>0 && name.length()>0 && bm!=null) {
            class UploadImage extends AsyncTask<Bitmap, Void, String> {

                private ProgressDialog loading;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Indeterminate dialog that the user can cancel; onPostExecute dismisses it.
                    loading = ProgressDialog.show(getActivity(), "Uploading Image", "Please wait...", true, true);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    loading.dismiss();
                    // The raw reply, or the failure message from doInBackground, is shown as-is
                    // before parsing.
                    Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
                    try {
                        // Only a "result" value equal to "true" in any letter case stores the
                        // account; a missing key or unparsable reply ends in the catch below, and
                        // nothing is saved.
                        JSONObject mainObject = Utils.parseJSONString(s);
                        String res = mainObject.getString("result");
                        if (res.equalsIgnoreCase("true")) {
                            int uid = mainObject.getInt("user_id");
                            String name = mainObject.getString("name");
                            String email = mainObject.getString("email");
                            String image = mainObject.getString("image");

                            // apply writes in the background; the stored user_id is what onClick
                            // checks to refuse later uploads.
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit();
                            editor.putInt("user_id", uid);
                            editor.putString("name", name);
                            editor.putString("email", email);
                            editor.putString("image", image);
                            editor.apply();
                        }
                    } catch (Exception ex) {
                        Log.e("JSON PARCE ERROR", ex.getLocalizedMessage());
                    }

                }

                @Override
                protected String doInBackground(Bitmap... params) {
                    String charset = "UTF-8";
                    Bitmap bitmap = params[0];
                    String uploadResult = "";

                    try {
                        // Fields are added to the multipart request in order, and the string that
                        // finish returns becomes the task result.
                        MultipartUtility multipart = new MultipartUtility("http://api.example/user/add_user_and_photo/", charset);

                        multipart.addFormField("email", email);
                        multipart.addFormField("name", name);

                        // The bitmap goes under the form name "image"; its encoding is left to
                        // MultipartUtility.
                        multipart.addFilePart("image", bitmap);

                        uploadResult = multipart.finish();

                        Log.e("ContentValues", "Upload Files Response:::" + uploadResult);

                    } catch (Exception e) {
                        Log.e("E", e.getLocalizedMessage());
                        // Failures become a readable message instead of an exception, so
                        // onPostExecute always gets a string to show.
                        uploadResult = "Upload failed: " + e.getLocalizedMessage();
                    }
                    return uploadResult;
                }

            }
            // The displayed bitmap is the single parameter, read as params[0] in doInBackground.
            new UploadImage().execute(bm);
        }
    }


}
