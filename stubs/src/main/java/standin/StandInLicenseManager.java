// Stand-in for UPM's licence manager: there is no licence. Nothing in the start, the seed or the
// settings installs one; only a test's own call to install() does.
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class StandInLicenseManager implements PluginLicenseManager {
    private Option<PluginLicense> license = Option.none();

    @Override
    public Option<PluginLicense> getLicense() {
        return license;
    }

    public void install(PluginLicense pluginLicense) {
        this.license = Option.some(pluginLicense);
    }
}
