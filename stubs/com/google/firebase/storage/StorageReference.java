// Stand-in for Firebase Storage's StorageReference: the screens only declare a field of this type.
package com.google.firebase.storage;

public class StorageReference {
}
