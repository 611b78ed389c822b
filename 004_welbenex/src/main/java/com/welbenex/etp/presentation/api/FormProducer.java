package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;

/**
 * Builds and looks up Form instances for one native display type, and merges prepared form
 * content.
 */
public interface FormProducer {
	/**
	 * Retrieve a converter for form bundles to the native form bundle type.
	 */
	public FormSetBundleInfoProducer getFormSetBundleInfoProducer();
    
	/**
	 * Create Forms for the type supported by FormProducer. This should be your
	 * default FormProducer constructor.
	 * 
	 * @param fsbInfo
	 *            FormSetBundle information.
	 * @param fsInfo
	 *            FormSet information.
	 * @param fInfo
	 *            Form information.
	 * @return Instance of Form.
	 */
	public Form createForm(FormSetBundleInfo fsbInfo, FormSetInfo fsInfo,
			FormInfo fInfo);

	/**
	 * Retrieve renderer instance representing a given form.
	 * 
	 * @param fsbInfo
	 *            Form Set Bundle object
	 * @param fsInfo
	 *            Form Set object
	 * @param fInfo
	 *            Form object
	 * @return The native form renderer for this object.
	 */
	public Form getForm(FormSetBundleInfo fsbInfo, FormSetInfo fsInfo,
			FormInfo fInfo);

	/**
	 * Merge two arrays of two fully prepared objects into a fully prepared single object.
	 *
	 * @param first
	 *            The first object.
	 * @param second
	 *            The second object.
	 * @return The merged object.
	 */
	public Object[] mergeInfo(Object[] first, Object[] second);

	/**
	 * A "fast" merge of two texts, typically not including formatting but useful for things like form descriptions.
	 *
	 * @param first
	 *            The first object.
	 * @param second
	 *            The second object.
	 * @return The merged object.
	 */
	public String mergeText(String first, String second);
}
