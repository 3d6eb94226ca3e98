/*
 * Exposes one localized display-name string from this class's resource bundle, either formatted at
 * once or as a Localizable resolved later.
 */
package io.jenkins.plugins.appcircle.enterprise.app.store;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * The bundle is looked up through this class, so the keys below must exist in its matching
     * properties file.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String AppcircleEnterpriseStore_DescriptorImpl_DisplayName() {
        return holder.format("AppcircleEnterpriseStore.DescriptorImpl.DisplayName");
    }

    /**
     * @see #AppcircleEnterpriseStore_DescriptorImpl_DisplayName()
     */
    public static Localizable _AppcircleEnterpriseStore_DescriptorImpl_DisplayName() {
        // Unlike the method above, the text is only resolved when the Localizable is converted to
        // a string.
        return new Localizable(holder, "AppcircleEnterpriseStore.DescriptorImpl.DisplayName");
    }


}
