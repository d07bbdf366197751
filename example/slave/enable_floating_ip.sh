# Adds this node's floating IP (floatingIP in config/backup.cfg) to lo.
ip addr replace "$(sed -n 's/^floatingIP=//p' config/backup.cfg)/32" dev lo
