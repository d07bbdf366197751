# Removes this node's floating IP (floatingIP in config/backup.cfg) from lo.
ip addr del "$(sed -n 's/^floatingIP=//p' config/backup.cfg)/32" dev lo
