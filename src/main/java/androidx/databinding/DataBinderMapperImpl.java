/*
 * The constructor registers the app's mapper with MergedDataBinderMapper, which then answers every
 * layout and binding lookup through it.
 */
package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by name. It hands every lookup on to the app's own mapper,
 * which in turn adds the mappers it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.obtetra.acc_mobile.DataBinderMapperImpl());
  }
}
