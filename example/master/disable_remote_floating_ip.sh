# Removes the floating IP from the peer, whose lo is this lo when both nodes run on one machine.
ip addr del "$(sed -n 's/^floatingIP=//p' config/backup.cfg)/32" dev lo
